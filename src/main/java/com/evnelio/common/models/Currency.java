/*
 * Holds a currency as three strings (code, full name and symbol), filled by Simple XML from a
 * currency element and passed between Android components as a Parcelable. The parcel constructor
 * reads the strings in the same order writeToParcel writes them: code, full name, symbol.
 */
package com.evnelio.common.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.os.ParcelableCompat;
import androidx.core.os.ParcelableCompatCreatorCallbacks;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Root;

/**
 * With strict = false, child elements that match no field are ignored instead of failing the XML
 * parse.
 */
@Root(name = "currency", strict = false)
public class Currency implements Parcelable {

    public static final Creator<Currency> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<Currency>() {
        @Override
        public Currency createFromParcel(Parcel in, ClassLoader loader) {
            return new Currency(in);
        }

        @Override
        public Currency[] newArray(int size) {
            return new Currency[size];
        }
    });

    @Element(name = "fullCurrency", required = false)
    private String fullCurrency;

    @Element(name = "Symbol", required = false)
    private String currencySymbol;

    /**
     * The code is accepted under either a currency or a code child element, so both XML shapes
     * fill the same field.
     */
    @ElementUnion({
            @Element(name = "currency", required = false),
            @Element(name = "code", required = false)})
    private String currency;

    public Currency(String currency, String fullCurrency, String currencySymbol) {
        this.currency = currency;
        this.fullCurrency = fullCurrency;
        this.currencySymbol = currencySymbol;
    }


    public Currency() {
    }

    /**
     * The read order must match writeToParcel exactly; swapping any two reads would put, for
     * example, the symbol into the full-name field.
     */
    protected Currency(Parcel in) {
        currency = in.readString();
        fullCurrency = in.readString();
        currencySymbol = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String getFullCurrency() {
        return fullCurrency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public void setFullCurrency(String fullCurrency) {
        this.fullCurrency = fullCurrency;
    }

    /**
     * Only the code is returned, so anything that shows this object as text shows the code, or
     * "null" if none was parsed.
     */
    @Override
    public String toString() {
        return currency;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(currency);
        dest.writeString(fullCurrency);
        dest.writeString(currencySymbol);
    }
}
