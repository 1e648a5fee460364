/*
 * Holds the primary keys of queue records chosen for removal, matching the id list taken by the
 * storage policy's remove methods.
 */
package com.lc.extension.async.entity;

import java.util.List;

/**
 * 队列数据移除条件
 */
public class RemoveVO {

    /**
     * 待移除的主键
     */
    private List<String> ids;

    //region     ****************************** get set ******************************

    public List<String> getIds() {
        return ids;
    }

    public void setIds(List<String> ids) {
        this.ids = ids;
    }

    //endregion

}
