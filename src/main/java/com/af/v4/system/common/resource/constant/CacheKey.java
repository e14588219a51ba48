package com.af.v4.system.common.resource.constant;

/**
 * 缓存 Key
 *
 */
public class CacheKey {

    /**
     * 逻辑数据源参数缓存 key
     *
     * @param logicName 数据接口名
     * @param paramsStr 参数 json转string
     * @return 缓存 key
     */
    public static String getLogicDataCacheKey(String logicName, String paramsStr) {
        // For example, logic "getUser" with params {"id":1} gives the key
        // LogicDataCache@getUser-{"id":1}.
        return "LogicDataCache@" + logicName + "-" + paramsStr;
    }
}
