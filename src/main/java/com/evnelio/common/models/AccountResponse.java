/*
 * Simple XML reads the account element; strict=false ignores other children, and a missing
 * accountId stays 0.
 */
package com.evnelio.common.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "account", strict = false)
public class AccountResponse {

    @Element(name = "accountId", required = false)
    private long accountId;

    public AccountResponse() {
    }

    public long getAccountId() {
        return accountId;
    }
}
