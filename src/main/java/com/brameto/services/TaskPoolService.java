/*
 * Spring service that sets up the inherited ServiceTask pool with initTask(5, 16) when the bean is
 * built, and gives TaskPoolService as its name.
 */
package com.brameto.services;

import com.brameto.common.socket.framework.base.manager.task.ServiceTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TaskPoolService extends ServiceTask {

    private static final Logger log = LoggerFactory.getLogger(TaskPoolService.class);

    private TaskPoolService() {
        super();
        initTask(5, 16);
    }

    @Override
    protected String getName() {
        return "TaskPoolService";
    }

}
