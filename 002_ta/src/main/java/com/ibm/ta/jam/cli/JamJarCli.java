package com.ibm.ta.jam.cli;

import picocli.CommandLine;

/**
 * The main class of ta-jam.jar: java -jar ta-jam.jar api &lt;operation&gt; ...
 */
@CommandLine.Command(name = "ta-jam", mixinStandardHelpOptions = true, version = "alpha", subcommands = JamJarCliApi.class,
        description = "Java application modernization")
public class JamJarCli {

    public static void main(String[] args) {
        System.exit(new CommandLine(new JamJarCli()).execute(args));
    }
}
