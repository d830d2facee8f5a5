package com.elrerix.mengine.entity;

/**
 * Play state of one effect id of an engine: how often it finished and its metadata.
 */
public class MKMessageEventEntity {
    public String engineName;
    public String effectId;
    public int finishCount;
    public String metadata;

    public MKMessageEventEntity(String engineName, int finishCount, String effectId) {
        this.engineName = engineName;
        this.finishCount = finishCount;
        this.effectId = effectId;
    }
}
