/*
 * Applies the license list behaviour to the scan point configuration list.
 */
package kd.imc.bds.formplugin.config;

import kd.imc.bds.common.license.LicenseListPlugin;

public class ScanSpotConfigListPlugin extends LicenseListPlugin {
}
