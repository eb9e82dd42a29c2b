/*
 * Names each preference that the preference service stores, reads and publishes on the event bus.
 */
package com.emc.ecs.util.pref;

public enum PreferenceKey
{
	PollingInterval, AveragePeriod, Connections, Locale, DimState, IsWidget, IopsOnTitle, DashboardAdvancedView, SheetAdvancedView, AvgOnTitle, BackendAdvancedPresets, ShowClock,
	LogLevel,
	AgingTimeout;
}
