/*
 * Gson request body for the self-registration call; the constructor sets all six fields and there
 * are no setters or getters, so the values are fixed once built.
 */
package app.login;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of POST registration/systemOwner/selfRegistration: a system owner signing up with the
 * serial number of an inverter of the site.
 */
public class RegistrationRequest {

    @Expose
    @SerializedName("firstName")
    private String firstName;

    @Expose
    @SerializedName("lastName")
    private String lastName;

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("password")
    private String password;

    @Expose
    @SerializedName("serialNumber")
    private String serialNumber;

    @Expose
    @SerializedName("locale")
    private String locale;

    /**
     * Every argument is stored as given, with no checks; a null field is left out of the JSON
     * unless Gson is set to serialize nulls.
     */
    public RegistrationRequest(String firstName, String lastName, String email, String password, String serialNumber, String locale) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.password = password;
        this.serialNumber = serialNumber;
        this.locale = locale;
    }
}
