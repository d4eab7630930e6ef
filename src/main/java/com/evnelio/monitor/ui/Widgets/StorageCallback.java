package com.evnelio.monitor.ui.Widgets;
