// Stand-in for the Baidu trace SDK's FilterCondition: the entity names a query asks for.
package com.baidu.trace.api.entity;

import java.util.List;

public class FilterCondition {
    List<String> entityNames;

    public void setEntityNames(List<String> entityNames) {
        this.entityNames = entityNames;
    }
}
