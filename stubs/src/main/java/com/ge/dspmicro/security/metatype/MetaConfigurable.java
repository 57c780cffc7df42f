// Stand-in for an outside API type: only what the identity bundle calls.
package com.ge.dspmicro.security.metatype;

import java.util.Dictionary;

import aQute.bnd.annotation.metatype.Configurable;

public class MetaConfigurable {
    public static Object createConfigurable(Class<?> type, Dictionary<?, ?> properties, boolean decrypt) {
        return Configurable.createConfigurable(type, properties);
    }
}
