package com.lorritor.module;

public class IDResponse {
    public String token;
    public String oid_authorder;
    public String id_no;
    public String id_name;
    public String branch_issued;
    public String start_card;
    public String url_backcard;
    // The step that follows the confirm screen; "auth" when unset.
    public String mode;
}
