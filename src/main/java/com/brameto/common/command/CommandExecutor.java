/*
 * Static entry point that runs a command through one shared CommandCreator, timing the call and
 * logging its outcome.
 */
package com.brameto.common.command;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName CommandExecutor
 * @Description 命令执行器
 */
public class CommandExecutor {
    private static final Logger log = LoggerFactory.getLogger(CommandExecutor.class);
    private static final CommandCreator creator = new CommandCreator();

    /**
     * 执行一个命令，并返回执行的结果
     *
     * @param commandName 命令名称
     * @param params 命令运行时需要的参数
     * @param isLog 是否输出日志
     * @return RC
     */
    public static RC executorCommand(String commandName, Object params, boolean isLog) {
        long beginTime = System.currentTimeMillis();
        RC result = creator.executeCmd(commandName, params);
        long endTime = System.currentTimeMillis();

        long diff = endTime - beginTime;

        // 如果执行消耗了大量的时间会默认输出日志，否则可以根据参数控制
        if (isLog || diff > 3000) {
            log.info("[" + commandName + "] 命令执行！ 结果：" + result.isSuccess() + ", 耗时：" + diff + " ms");
        }

        return result;
    }

    /**
     * Private constructor keeps the class static-only.
     */
    private CommandExecutor() {
    }
}
