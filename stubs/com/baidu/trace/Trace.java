// Stand-in for the Baidu trace SDK's Trace: the service id and the entity a client traces.
package com.baidu.trace;

public class Trace {
    final long serviceId;
    final String entityName;

    public Trace(long serviceId, String entityName, boolean isNeedObjectStorage) {
        this.serviceId = serviceId;
        this.entityName = entityName;
    }
}
