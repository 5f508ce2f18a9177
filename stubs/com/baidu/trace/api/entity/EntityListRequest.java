// Stand-in for the Baidu trace SDK's EntityListRequest: which service's entities to list. The
// stand-in server lists all matches in one page, in the coordinates they were stored in.
package com.baidu.trace.api.entity;

import com.baidu.trace.model.CoordType;

import java.util.List;

public class EntityListRequest {
    private final long serviceId;
    private final FilterCondition filterCondition;

    public EntityListRequest(int tag, long serviceId, FilterCondition filterCondition, CoordType coordType,
                             int pageIndex, int pageSize) {
        this.serviceId = serviceId;
        this.filterCondition = filterCondition;
    }

    /** Not SDK members: what the stand-in server reads. */
    public long getServiceId() { return serviceId; }
    public List<String> getEntityNames() { return filterCondition.entityNames; }
}
