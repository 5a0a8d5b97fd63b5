/*
 * Contract for a named command: looked up by getName, then run.
 */
package com.brameto.common.command;

public interface ICommand {
    String getName();

    RC run(Object params);
}
