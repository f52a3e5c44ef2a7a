/*
 * Public string fields, each null until set, named in snake_case.
 */
package com.lorritor.module;

public class IDSingleBean {
    public String user_id;
    public String photo_card;
    public String photo_get;
    public String side_card;
    public String no_order;
    public String oid_authorder;
}
