/*
 * Maps one TBSTREET_META document, holding only the dataset name read from the F_Dataset field.
 */
package com.garralin.ime.street.domain;

import org.springframework.data.mongodb.core.mapping.Field;

/**
 * 街景数据集信息，TBSTREET_META 中的一条记录
 */
public class DatasetInfo {

    // 数据集名称
    @Field("F_Dataset")
    private String dataset;

    public String getDataset() {
        return dataset;
    }

    public void setDataset(String dataset) {
        this.dataset = dataset;
    }
}
