/*
 * Form plugin with no members beyond inherited LicenseFormPlugin behaviour.
 */
package kd.imc.bds.formplugin.scan;

import kd.imc.bds.common.license.LicenseFormPlugin;

public class ScanIndexPlugin extends LicenseFormPlugin {
}
