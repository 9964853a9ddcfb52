package kd.imc.bds.formplugin.newmigration;

import kd.imc.bds.common.license.LicenseFormPlugin;

/**
 * 影像迁移-批次信息
 */
public class MigrationBatchFormPlugin extends LicenseFormPlugin {


}
