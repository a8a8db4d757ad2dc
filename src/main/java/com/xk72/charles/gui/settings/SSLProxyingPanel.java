/*
 * SSL proxying settings page. A host list panel turns SSL decryption on and off, and a locations
 * table edits the SSL location patterns. The table is registered as a dependent of the mode panel.
 * On save, both values are written to the proxy configuration and the proxy manager is told to
 * reconfigure so the new settings apply.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.gui.lib.PanelLayout;
import com.xk72.charles.tools.gui.HostListPanel;

class SSLProxyingPanel extends SettingsPanel
{
	private final HostListPanel modePanel;
	private final LocationsTableHelper locations;

	public SSLProxyingPanel()
	{
		super(CharlesContext.getInstance().getBundle().getString("settings.proxy.ssl.name"));
		setHelp(ctx.getBundle().getString("settings.proxy.ssl.help"));

		ProxyConfiguration config = ctx.getConfiguration().getProxyConfiguration();

		this.modePanel = new HostListPanel("SSL 代理", 1);
		// The table starts from the SSL location patterns that are configured now.
		this.locations = new LocationsTableHelper(config.getSSLLocations().getLocationPatterns(), false, false);
		modePanel.addDependentTable(locations);

		// Sets only the on/off state. The locations already came in through the table helper's
		// constructor.
		configure(config);

		add(PanelLayout.createWrappedLabel(ctx.getBundle().getString("settings.proxy.ssl.blurb")));
		add(modePanel.getPanel());

		this.locations.addTo(this);
	}

	void configure(ProxyConfiguration config)
	{
		this.modePanel.setActive(config.isDecryptSSL());
	}

	public boolean save()
	{
		ProxyConfiguration config = ctx.getConfiguration().getProxyConfiguration();
		config.setDecryptSSL(modePanel.isActive());
		// Builds a new location configuration from the table's current rows instead of changing
		// the existing one.
		config.setSSLLocations(new LocationPatternConfiguration(locations.getTableModel().getRows()));
		// Called after both values are stored, so the reconfiguration reads the new decrypt flag
		// and locations.
		CharlesContext.getInstance().getProxyManager().reconfigure();
		return true;
	}

	public void updateForm()
	{
		// nothing to do
	}
}
