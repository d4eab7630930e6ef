/*
 * Simple XML model of a user that adds profile fields, the account and the service list to User.
 * Its fields are public and read directly; getAccount is the only accessor.
 */
package com.evnelio.common.models.response;

import com.evnelio.common.models.AccountResponse;
import com.evnelio.common.models.User;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * User details returned by login, demo login and user/details. Extends User, so posting it on the
 * event bus also reaches subscribers of User.
 */
@Root(name = "user", strict = false)
public class UserResponse extends User {

    @Element(name = "firstName", required = false)
    public String firstName;

    @Element(name = "lastName", required = false)
    public String lastName;

    @Element(name = "email", required = false)
    public String email;

    @Element(name = "metrics", required = false)
    public String metrics;

    @Element(name = "accountRole", required = false)
    public String accountRole;

    /**
     * Boxed, so a missing element stays null and can be told apart from false.
     */
    @Element(name = "trustedInstaller", required = false)
    public Boolean trustedInstaller;

    @Element(name = "account", required = false)
    public AccountResponse account;

    /**
     * Service names sit in a services wrapper element, one service element each.
     */
    @ElementList(name = "services", entry = "service", required = false)
    public List<String> services;

    public UserResponse() {
    }

    public AccountResponse getAccount() {
        return account;
    }
}
