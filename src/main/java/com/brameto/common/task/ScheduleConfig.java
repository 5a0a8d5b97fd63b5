/*
 * Replaces Spring's default scheduler for scheduled tasks with a pool of four threads created by
 * CounterThreadFactory under the "Schedule-Task" name.
 */
package com.brameto.common.task;

import com.brameto.common.socket.common.thread.CounterThreadFactory;

import java.util.concurrent.Executors;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@Configuration
public class ScheduleConfig implements SchedulingConfigurer {
    private static final int SCHEDULE_TASK_POOL_SIZE = 4;
    private static final String SCHEDULE_EXECUTOR_NAME = "Schedule-Task";

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        // Spring's default scheduler is single-threaded; with this pool up to four scheduled tasks
        // can run at the same time.
        taskRegistrar.setScheduler(Executors.newScheduledThreadPool(SCHEDULE_TASK_POOL_SIZE,
                new CounterThreadFactory(SCHEDULE_EXECUTOR_NAME)));
    }
}
