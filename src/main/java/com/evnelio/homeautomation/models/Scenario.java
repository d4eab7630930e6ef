/*
 * A scenario groups device operations under an id, a name and an icon; Gson fills it through the
 * annotated fields, and it travels between Android components as a Parcel. The on and off
 * summaries filter the operation list by level and turn the matches into a short HTML description,
 * using translations and account names. Equality and hashing depend on the id alone, so two
 * scenarios with the same non-null id count as one in sets and maps, whatever their operations.
 */
package com.evnelio.homeautomation.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.evnelio.common.models.ScenarioOperation;

import app.state.BillingProviderCache;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.dashboard.charts3.TranslationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Scenario implements Parcelable {

	@SerializedName("scenarioId")
	@Expose
	private String scenarioId;
	@SerializedName("scenarioName")
	@Expose
	private String scenarioName;
	/**
	 * Gson reads this from either "iconName" or "scenarioIcon" and writes it as "iconName".
	 */
	@SerializedName(value = "iconName", alternate = "scenarioIcon")
	@Expose
	private String iconName;
	@SerializedName("operations")
	@Expose
	private List<ScenarioOperation> scenarioOperations;
	
	/**
	 * Static, so every Scenario shares one map.
	 */
	public static Map<String, String> icons;
	public Scenario(){
		
	}
	
	

	/**
	 * Reads in the order writeToParcel writes: id, name, icon, then the operation list. Afterwards
	 * the list is always non-null, though it may be empty.
	 */
	protected Scenario(Parcel in) {
		scenarioId = in.readString();
		scenarioName = in.readString();
		iconName = in.readString();
		scenarioOperations = new ArrayList<>();
		in.readList(scenarioOperations, ScenarioOperation.class.getClassLoader());
	}

	public static final Creator<Scenario> CREATOR = new Creator<Scenario>() {
		@Override
		public Scenario createFromParcel(Parcel in) {
			return new Scenario(in);
		}

		@Override
		public Scenario[] newArray(int size) {
			return new Scenario[size];
		}
	};

	/**
	 * Collects operations at level 0; getOnScenarioOperations takes level 100, so an operation at
	 * any other level appears in neither list. A null or empty operation list gives an empty
	 * result.
	 */
	private List<ScenarioOperation> getOffScenarioOperations() {
		List<ScenarioOperation> result = new ArrayList<>();
		if (getScenarioOperations() != null && !getScenarioOperations().isEmpty()) {
			for (ScenarioOperation scenarioOperation : getScenarioOperations()) {
				if (scenarioOperation.getLevel() == 0) {
					result.add(scenarioOperation);
				}
			}
		}
		return result;
	}
	
	private List<ScenarioOperation> getOnScenarioOperations() {
		List<ScenarioOperation> result = new ArrayList<>();
		if (getScenarioOperations() != null && !getScenarioOperations().isEmpty()) {
			for (ScenarioOperation scenarioOperation : getScenarioOperations()) {
				if (scenarioOperation.getLevel() == 100) {
					result.add(scenarioOperation);
				}
			}
		}
		return result;
	}
	
	/**
	 * Copies the name and icon, then fills a fresh list with the result of each operation's
	 * copy(). The scenario id is not carried over, so the copy is not equal to the original.
	 */
	public Scenario copy() {
		Scenario scenario = new Scenario();
		scenario.setScenarioName(getScenarioName());
		scenario.setIconName(getIconName());
		scenario.setScenarioOperations(new ArrayList<ScenarioOperation>());
		for (ScenarioOperation op : scenarioOperations) {
			scenario.getScenarioOperations().add(op.copy());
		}
		return scenario;
	}
	
	@Override
	public boolean equals(Object o) {
		// Compares ids only; a scenario with a null id equals nothing, not even itself.
		if (getScenarioId() != null && o != null && o instanceof Scenario) {
			Scenario equalizedScenario = (Scenario) o;
			return getScenarioId().equals(equalizedScenario.getScenarioId());
		} else {
			return false;
		}
	}



	public String getIconName() {
		return iconName;
	}

	/**
	 * Starts with a bold translated label. One matching operation adds that device's account name;
	 * several add a translated count, such as one built from "3" for three devices. With no
	 * matches the result is empty text, label included.
	 */
	public String getOffListAsString() {
		String description = "<B>" + TranslationManager.getInstance().translate("API_Scenarios_Turn_Off__MAX_15") + ":</B> ";
		List<ScenarioOperation> offScenarioOperations = getOffScenarioOperations();
		if (offScenarioOperations != null && !offScenarioOperations.isEmpty()) {
			if (offScenarioOperations.size() == 1) {
				description += BillingProviderCache.getInstance().getAccountName(offScenarioOperations.get(0).getDeviceId());
			} else {
				description += TranslationManager.getInstance().format("API_Scenarios_Devices__MAX_20", offScenarioOperations.size()+"");
			}
		} else {
			description = "";
		}
		return description;
	}
	
	/**
	 * Works like getOffListAsString, but for level-100 operations and with the turn-on label.
	 */
	public String getOnListAsString() {
		String description = "<B>" + TranslationManager.getInstance().translate("API_Scenarios_Turn_On__MAX_15") + ":</B> ";
		List<ScenarioOperation> offScenarioOperations = getOnScenarioOperations();
		if (offScenarioOperations != null && !offScenarioOperations.isEmpty()) {
			if (offScenarioOperations.size() == 1) {
				description += BillingProviderCache.getInstance().getAccountName(offScenarioOperations.get(0).getDeviceId());
			} else {
				description += TranslationManager.getInstance().format("API_Scenarios_Devices__MAX_20", offScenarioOperations.size()+"");
			}
		} else {
			description = "";
		}
		return description;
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


	/**
	 * The hash follows the id string, and a null id hashes to 0.
	 */
	@Override
	public int hashCode() {
		return scenarioId == null ? 0 : scenarioId.hashCode();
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
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(scenarioId);
		dest.writeString(scenarioName);
		dest.writeString(iconName);
		// Written with writeList to match the readList in the Parcel constructor.
		dest.writeList(scenarioOperations);
	}
}
