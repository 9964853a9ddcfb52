/*
 * List plugin adding nothing beyond what LicenseListPlugin already provides.
 */
package kd.imc.bds.formplugin.config;

import kd.imc.bds.common.license.LicenseListPlugin;

public class KeywordConfigListPlugin extends LicenseListPlugin {
}
