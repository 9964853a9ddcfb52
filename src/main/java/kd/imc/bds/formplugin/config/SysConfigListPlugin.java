package kd.imc.bds.formplugin.config;

import kd.imc.bds.common.license.LicenseListPlugin;

/**
 * 类描述 系统配置管理
 */
public class SysConfigListPlugin extends LicenseListPlugin {

}
