/*
 * Checks that the keyword rule page refuses to save first with no detail rows, then with a row
 * whose value is empty, naming that row by its 1-based number. Nothing is stored in either case.
 */
package kd.imc.bds.formplugin.config;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.DataStore;
import kd.bos.host.HostView;
import kd.imc.bds.Pages;

public class KeyWordRuleFormPluginTest {
    @Test
    public void keywordRuleNeedsRows() {
        Pages.reset(null);
        HostView view = Pages.open("bds_keyword_rule");
        view.itemClick("bar_save");
        assertTrue(view.hasRecord("error", "关键字规则不能为空!"));
        view.getModel().createNewEntryRow("entryentity");
        view.itemClick("bar_save");
        assertTrue(view.hasRecord("error", "关键字规则的明细第1行的值不能为空!"));
        assertTrue(DataStore.rows("bds_keyword_rule").isEmpty());
    }
}
