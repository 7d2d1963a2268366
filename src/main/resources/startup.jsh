// The shell's startup; Shell fills in the imports and prompts. Sets instance, session, analyst and args.
@@IMPORTS@@
((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).setLevel(Level.WARN);
/set mode pgx -command
/set prompt pgx "@@PROMPT@@" "@@CONTINUATION_PROMPT@@"
/set format pgx pre "|  "
/set format pgx post "%n"
/set format pgx errorpre "|  "
/set format pgx errorpost "%n"
/set format pgx errorline "{post}{pre}    {err}"
/set format pgx err "%6$s"
/set format pgx name "%1$s"
/set format pgx value "%3$s"
/set format pgx result "{name} ==> {value}{post}" added,modified,replaced-ok-primary
/set format pgx display "{result}" added,modified,replaced-expression,varvalue,assignment,varinit,vardecl-ok-primary
Arguments arguments = Arguments.parseArgs(ArgumentParsers.newFor("pgx").addHelp(false).build(), Utils.splitArgs(System.getProperty("args")));
ServerInstance instance = arguments.noConnect ? null : Utils.createInstance(arguments);
PgxSession session = instance == null ? null : Utils.createSession(instance, arguments);
Analyst analyst = session == null ? null : Utils.createAnalyst(session);
if (!arguments.noBanner) {
    Utils.printVersionBanner(instance);
    Utils.printHelpInfo();
    Utils.printAvailableVariables();
}
List<String> args = List.of(Utils.splitArgs(System.getProperty("scriptArgs", "")));
