/*
 * Holds a named set of device operations that Gson fills from JSON and that Android passes between
 * components as a Parcelable. Operations at level 0 and at level 100 are picked out separately and
 * turned into short bold summary strings, built from translated labels and from device names
 * looked up through LoadDevicesManager. Identity rests on scenarioId alone, because equals and
 * hashCode compare only the id, so a scenario without an id is never equal to anything, not even
 * itself. copy duplicates the name, the icon and each operation but leaves the id unset. The
 * Parcel constructor must read the fields in the same order writeToParcel writes them.
 */
package com.evnelio.common.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.dashboard.charts3.TranslationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Scenario implements Parcelable{

    public static Map<String, String> icons;

    @Expose
    @SerializedName("scenarioId")
    private String scenarioId;

    @Expose
    @SerializedName("scenarioName")
    private String scenarioName;

    /**
     * Gson fills this from the key iconName, or from scenarioIcon when the JSON uses that key
     * instead.
     */
    @Expose
    @SerializedName(value = "iconName", alternate = "scenarioIcon")
    private String iconName;

    @Expose
    @SerializedName("operations")
    private List<ScenarioOperation> scenarioOperations;

    public Scenario() {
    }

    /**
     * Returns a new list holding only the operations whose level is exactly 0. A null or empty
     * operation list gives an empty list, never null.
     */
    private List<ScenarioOperation> getOffScenarioOperations() {
        List<ScenarioOperation> list = new ArrayList<>();

        if (getScenarioOperations() != null && !getScenarioOperations().isEmpty()) {
            for (ScenarioOperation so: getScenarioOperations()) {
                if (so.getLevel() == 0){
                    list.add(so);
                }
            }
        }
        return list;
    }

    /**
     * Returns a new list holding only the operations whose level is exactly 100. An operation at a
     * level in between, such as 50, appears in neither this list nor the level-0 list.
     */
    private List<ScenarioOperation> getOnScenarioOperations() {
        List<ScenarioOperation> list = new ArrayList<>();

        if (getScenarioOperations() != null && !getScenarioOperations().isEmpty()) {
            for (ScenarioOperation so: getScenarioOperations()) {
                if (so.getLevel() == 100){
                    list.add(so);
                }
            }
        }
        return list;
    }

    /**
     * Copies each operation through ScenarioOperation.copy. Because scenarioId stays null, the
     * copy never equals its source. The loop reads the field directly, so scenarioOperations must
     * be non-null here.
     */
    public Scenario copy(){
        Scenario s = new Scenario();
        s.setScenarioName(getScenarioName());
        s.setIconName(getIconName());
        s.setScenarioOperations(new ArrayList<ScenarioOperation>());
        for (ScenarioOperation so : this.scenarioOperations){
            s.getScenarioOperations().add(so.copy());
        }
        return s;
    }

    @Override
    public boolean equals(Object obj) {
        if (getScenarioId()!= null && obj != null && obj instanceof Scenario) {
           return getScenarioId().equals(((Scenario) obj).getScenarioId());
        }
        return false;
    }

    public String getIconName() {
        return iconName;
    }

    /**
     * Starts from the bold translated label, then appends the device name when there is a single
     * level-0 operation or a translated count when there are several. For example, three level-0
     * operations append the API_Scenarios_Devices__MAX_20 format filled with "3". With no level-0
     * operations it returns "" and not the bare label.
     */
    public String getOffListAsString() {
        String result = "<B>" + TranslationManager.getInstance().translate("API_Scenarios_Turn_Off__MAX_15") + ":</B> ";
        List<ScenarioOperation> offOperations = getOffScenarioOperations();

        if (offOperations == null || offOperations.isEmpty()) {
            return "";
        }
        if (offOperations.size() == 1){
            result += LoadDevicesManager.getInstance().getDeviceNameById(offOperations.get(0).getDeviceId());
        }else{
            result += TranslationManager.getInstance().format("API_Scenarios_Devices__MAX_20","" + offOperations.size());
        }

        return result;
    }

    /**
     * Works like getOffListAsString but for level-100 operations, with the Turn_On label, the same
     * single-name or count choice, and "" when there are none.
     */
    public String getOnListAsString() {
        String result = "<B>" + TranslationManager.getInstance().translate("API_Scenarios_Turn_On__MAX_15") + ":</B> ";
        List<ScenarioOperation> onOperations = getOnScenarioOperations();

        if (onOperations == null || onOperations.isEmpty()) {
            return "";
        }
        if (onOperations.size() == 1){
            result += LoadDevicesManager.getInstance().getDeviceNameById(onOperations.get(0).getDeviceId());
        }else{
            result += TranslationManager.getInstance().format("API_Scenarios_Devices__MAX_20","" + onOperations.size());
        }
        return result;
    }

    public String getScenarioId() {
        return scenarioId;
    }

    public String getScenarioName() {
        return scenarioName;
    }

    public List<ScenarioOperation> getScenarioOperations() {
        return scenarioOperations;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public void setScenarioId(String scenarioId) {
        this.scenarioId = scenarioId;
    }

    public void setScenarioName(String scenarioName) {
        this.scenarioName = scenarioName;
    }

    public void setScenarioOperations(List<ScenarioOperation> scenarioOperations) {
        this.scenarioOperations = scenarioOperations;
    }

    @Override
    public int hashCode() {
      // Hashes the scenarioId string, matching equals. A null id hashes to 0.
      return scenarioId == null ? 0 : scenarioId.hashCode();
    }

    /**
     * The order of id, name, icon and operations must match the Parcel constructor below, or the
     * values are read back into the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.scenarioId);
        dest.writeString(this.scenarioName);
        dest.writeString(this.iconName);
        dest.writeList(this.scenarioOperations);
    }

    public static final Creator<Scenario> CREATOR = new Creator<Scenario>() {
        @Override
        public Scenario createFromParcel(Parcel source) {
            return new Scenario(source);
        }

        @Override
        public Scenario[] newArray(int size) {
            return new Scenario[size];
        }
    };

    /**
     * Reads the fields back in the order writeToParcel wrote them. The list elements are rebuilt
     * with ScenarioOperation's class loader so that its CREATOR can be found.
     */
    protected Scenario(Parcel in) {
        this.scenarioId = in.readString();
        this.scenarioName = in.readString();
        this.iconName = in.readString();
        this.scenarioOperations = new ArrayList();
        in.readList(this.scenarioOperations, ScenarioOperation.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
