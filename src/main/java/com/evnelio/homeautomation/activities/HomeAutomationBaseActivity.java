/*
 * Subclass of AppCompatActivity whose onCreate only calls the superclass, adding no behavior of
 * its own.
 */
package com.evnelio.homeautomation.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class HomeAutomationBaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
