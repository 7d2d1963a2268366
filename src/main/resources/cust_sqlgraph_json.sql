-- ORA_SQLGRAPH_TO_JSON(cursor, start, size): the graph of rows start .. start+size-1 (size NULL: all)
-- of a DBMS_SQL cursor over a GRAPH_TABLE query; the caller appends its BEGIN ... END. Ids are the
-- values of the JSON columns that are VERTEX_ID/EDGE_ID objects
--   {"GRAPH_OWNER":o,"GRAPH_NAME":g,"ELEM_TABLE":element,"KEY_VALUE":{"KEY_COLUMN":value,...}}
-- (other values are skipped). Kind, table, labels, properties and edge ends come from ALL_PG_ELEMENTS,
-- ALL_PG_ELEMENT_LABELS, ALL_PG_PROP_DEFINITIONS and ALL_PG_EDGE_RELATIONSHIPS; an edge brings its
-- end vertices. Returns {"vertices":[{"id","labels","properties"}],"edges":[{.."source","target"}],
-- "numResults":all rows,"graphOwner","graphName","isLastResultSet"}, id = the object above in that
-- key order. No JSON column: ORA-20000; empty page or element not found: ORA-01403.
DECLARE
  TYPE t_seen IS TABLE OF NUMBER INDEX BY VARCHAR2(4000);
  seen t_seen;
  vs JSON_ARRAY_T := JSON_ARRAY_T();
  es JSON_ARRAY_T := JSON_ARRAY_T();
  g_owner VARCHAR2(128);
  g_name VARCHAR2(128);

  FUNCTION id_of(o VARCHAR2, g VARCHAR2, t VARCHAR2, k JSON_OBJECT_T) RETURN JSON_OBJECT_T IS
    j JSON_OBJECT_T := JSON_OBJECT_T();
  BEGIN
    j.put('GRAPH_OWNER', o); j.put('GRAPH_NAME', g); j.put('ELEM_TABLE', t); j.put('KEY_VALUE', k);
    RETURN j;
  END;

  FUNCTION add_elem(j JSON_OBJECT_T) RETURN VARCHAR2 IS
    id VARCHAR2(4000) := j.to_string;
    o VARCHAR2(128) := j.get_string('GRAPH_OWNER');
    g VARCHAR2(128) := j.get_string('GRAPH_NAME');
    t VARCHAR2(128) := j.get_string('ELEM_TABLE');
    ks JSON_KEY_LIST := j.get_object('KEY_VALUE').get_keys;
    e JSON_OBJECT_T := JSON_OBJECT_T();
    l JSON_ARRAY_T := JSON_ARRAY_T();
    r JSON_OBJECT_T;
    kind VARCHAR2(6); tab VARCHAR2(300); sv VARCHAR2(128); dv VARCHAR2(128);
    s VARCHAR2(32767); w VARCHAR2(32767);
  BEGIN
    IF seen.EXISTS(id) THEN RETURN id; END IF;
    seen(id) := 1;
    g_owner := NVL(g_owner, o); g_name := NVL(g_name, g);
    SELECT element_kind, '"' || object_owner || '"."' || object_name || '"' INTO kind, tab
      FROM all_pg_elements WHERE owner = o AND graph_name = g AND element_name = t;
    FOR x IN (SELECT label_name FROM all_pg_element_labels
              WHERE owner = o AND graph_name = g AND element_name = t ORDER BY 1) LOOP
      l.append(x.label_name);
    END LOOP;
    FOR x IN (SELECT property_name n, property_expression v FROM all_pg_prop_definitions
              WHERE owner = o AND graph_name = g AND element_name = t) LOOP
      s := s || ',''' || x.n || ''' VALUE ' || x.v;
    END LOOP;
    s := 'JSON_OBJECT(''P'' VALUE JSON_OBJECT(' || LTRIM(s, ',') || ')';
    FOR x IN (SELECT edge_end n, MAX(vertex_tab_name) v, LISTAGG('''' || vertex_col_name || ''' VALUE "'
                || edge_col_name || '"', ',') WITHIN GROUP (ORDER BY ordinal_position) c
              FROM all_pg_edge_relationships WHERE kind = 'EDGE' AND owner = o AND graph_name = g
              AND edge_tab_name = t GROUP BY edge_end) LOOP
      s := s || ',''' || x.n || ''' VALUE JSON_OBJECT(' || x.c || ')';
      IF x.n = 'SOURCE' THEN sv := x.v; ELSE dv := x.v; END IF;
    END LOOP;
    FOR i IN 1 .. ks.COUNT LOOP
      w := w || ' AND "' || ks(i) || '" = JSON_VALUE(key$, ''$."' || ks(i) || '"'')';
    END LOOP;
    EXECUTE IMMEDIATE 'SELECT ' || s || ') FROM ' || tab || ', (SELECT :1 key$ FROM DUAL) WHERE 1 = 1'
      || w INTO s USING j.get_object('KEY_VALUE').to_string;
    r := JSON_OBJECT_T.parse(s);
    e.put('id', id); e.put('labels', l); e.put('properties', r.get_object('P'));
    IF kind = 'EDGE' THEN
      e.put('source', add_elem(id_of(o, g, sv, r.get_object('SOURCE'))));
      e.put('target', add_elem(id_of(o, g, dv, r.get_object('DESTINATION'))));
      es.append(e);
    ELSE
      vs.append(e);
    END IF;
    RETURN id;
  END;

  FUNCTION ORA_SQLGRAPH_TO_JSON(p_cur NUMBER, p_start NUMBER, p_size NUMBER) RETURN CLOB IS
    c INTEGER := p_cur; n INTEGER; d DBMS_SQL.DESC_TAB3; v CLOB; cnt NUMBER := 0; ids NUMBER := 0;
    x JSON_ELEMENT_T; o JSON_OBJECT_T; res JSON_OBJECT_T := JSON_OBJECT_T(); id VARCHAR2(4000);
  BEGIN
    DBMS_SQL.DESCRIBE_COLUMNS3(c, n, d);
    FOR i IN 1 .. n LOOP
      IF d(i).col_type = 119 THEN -- JSON
        DBMS_SQL.DEFINE_COLUMN(c, i, v); ids := ids + 1;
      END IF;
    END LOOP;
    IF ids = 0 THEN
      RAISE_APPLICATION_ERROR(-20000, 'Please add vertex_id/edge_id to the COLUMNS clause and '
        || 'project the corresponding column name in the SELECT clause');
    END IF;
    WHILE DBMS_SQL.FETCH_ROWS(c) > 0 LOOP
      cnt := cnt + 1;
      IF cnt > p_start AND (p_size IS NULL OR cnt <= p_start + p_size) THEN
        FOR i IN 1 .. n LOOP
          IF d(i).col_type = 119 THEN
            DBMS_SQL.COLUMN_VALUE(c, i, v);
            IF v IS NOT NULL THEN
              x := JSON_ELEMENT_T.parse(v);
              IF x.is_object THEN
                o := TREAT(x AS JSON_OBJECT_T);
                IF o.has('ELEM_TABLE') THEN
                  id := add_elem(id_of(o.get_string('GRAPH_OWNER'), o.get_string('GRAPH_NAME'),
                    o.get_string('ELEM_TABLE'), o.get_object('KEY_VALUE')));
                END IF;
              END IF;
            END IF;
          END IF;
        END LOOP;
      END IF;
    END LOOP;
    DBMS_SQL.CLOSE_CURSOR(c);
    IF cnt <= p_start OR p_size < 1 THEN
      RAISE NO_DATA_FOUND;
    END IF;
    res.put('vertices', vs); res.put('edges', es); res.put('numResults', cnt);
    res.put('graphOwner', g_owner); res.put('graphName', g_name);
    res.put('isLastResultSet', p_size IS NULL OR cnt <= p_start + p_size);
    RETURN res.to_clob;
  EXCEPTION WHEN OTHERS THEN
    IF DBMS_SQL.IS_OPEN(c) THEN DBMS_SQL.CLOSE_CURSOR(c); END IF;
    RAISE;
  END;
