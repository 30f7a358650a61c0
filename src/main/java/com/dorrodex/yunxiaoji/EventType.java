/*
 * Names the kinds of events passed through EventBus.dispatch to every registered listener's
 * onEvent method.
 */
package com.dorrodex.yunxiaoji;

public enum EventType
{

    BROADCAST,//发送广播事件
    NEWGROUP,//新建分类事件
    DELGROUP,//删除分类事件
    RENAMEGROUP,//重命名分类事件
    DELNOTE,//删除便签事件
    LOGOUT,
    LOGIN,
    NEWNOTE,//新建便签
    REQUEST_PERMISSIONS,
    RENEWAL,
    UPDATENOTE,
    SYNC_UPDATENOTE,
    NETCONFIG_UPDATE,
    CLEAR_ALLNOTES,
    CONTENT_LOADED

}
