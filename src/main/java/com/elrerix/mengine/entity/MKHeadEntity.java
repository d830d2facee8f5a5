package com.elrerix.mengine.entity;

/**
 * One head handed to the native engine with an effect.
 */
public class MKHeadEntity {
}
