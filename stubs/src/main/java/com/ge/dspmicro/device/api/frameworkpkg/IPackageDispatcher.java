// Stand-in for an outside API type: only what the identity bundle calls.
package com.ge.dspmicro.device.api.frameworkpkg;

public interface IPackageDispatcher {
    String APPLICATION_CAPABILITY_KEY = "application";
    String CONFIGURATION_CAPABILITY_KEY = "configuration";
    String CONTAINER_CAPABILITY_KEY = "container";
}
