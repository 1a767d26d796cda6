package com.aliyun.migration.client;

import java.util.Arrays;

/**
 * 启动入口：第一个参数是命令名，其余参数交给该命令
 */
public class Client {

    public static void main(String[] args) throws Exception {
        // read is the only command. A missing or different first argument prints the usage and
        // exits with 1.
        if (args.length == 0 || !ClientContants.READER_COMMAND_NAME.equals(args[0])) {
            System.out.println("usage: java -jar migration-client.jar <command> [options]");
            System.out.println("commands:");
            System.out.println("  " + ClientContants.READER_COMMAND_NAME + "    " + new ReaderCommand().desc());
            System.exit(1);
        }
        // The command gets only the arguments after its name.
        ReaderCommand command = new ReaderCommand();
        command.init();
        command.exec(Arrays.copyOfRange(args, 1, args.length));
    }
}
