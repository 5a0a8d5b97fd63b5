/*
 * Keeps a name-to-command registry filled from Spring beans marked with the Command annotation and
 * runs a command by name, mapping an unknown name to code 1001 and a thrown exception to code
 * 1002.
 */
package com.brameto.common.command;

import cn.hutool.core.collection.CollectionUtil;

import com.brameto.common.socket.common.utils.SpringBeanUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName CommandCreator
 */
public class CommandCreator {
    private static final Logger    log                 = LoggerFactory.getLogger(CommandCreator.class);
    private final        ConcurrentHashMap<String, ICommand> commandList = new ConcurrentHashMap<>();

    public void load(){
        // 从容器中加载系统中所有的命令，并将其加入到命令列表中
        Map<String, Object> beans = SpringBeanUtils.getBeansWithAnnotation(Command.class);
        if (!beans.isEmpty()) {
            beans.forEach((key, value) -> {
                // Annotated beans that do not implement ICommand are skipped; when two share a
                // name, the one put last wins.
                if (value instanceof ICommand command) {
                    commandList.put(command.getName(), command);
                }
            });
        }
    }

    public RC executeCmd(String cmdName, Object params) {
        // Loading is lazy and happens on the first call; while no command is registered, every
        // call tries to load again.
        if (CollectionUtil.isEmpty(commandList)) {
            load();
        }

        ICommand command = commandList.getOrDefault(cmdName, null);
        if (command == null) {
            return RC.error(1001);
        }

        try {
            RC result  = command.run(params);
            if (!result.isSuccess()) {
                log.debug("Command Executed Failed : " + command.getName());
            }
            return result;
        } catch (Exception e) {
            log.error("Command Executed error: " + e.getMessage());
            return RC.error(1002);
        }
    }
}
