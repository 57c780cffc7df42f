// Stand-in for an outside API type: only what the identity bundle calls.
package com.ge.dspmicro.device.api.frameworkcomm;

public interface ICommandDispatcher {
    String COMMAND_CAPABILITY_KEY = "command";
}
