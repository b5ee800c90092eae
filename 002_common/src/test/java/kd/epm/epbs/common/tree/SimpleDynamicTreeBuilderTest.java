/*
 * Builds trees from rows of t_epbs_testtree through SimpleDynamicTreeBuilder, one tag per case: a
 * single top row, two top rows, rows with different parents one of which is missing, and ids that
 * fall against their parent links. build filters by tag, orders by number and shows each node as
 * number and name.
 */
package kd.epm.epbs.common.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.ShowTypeEnum;

/** The tree builder's query: rows of an entity (id, parent, name, number) hung under their parents. */
class SimpleDynamicTreeBuilderTest {

    @BeforeAll
    static void data() {
        // Each row is id, parent, name and tag, and the number is "N" plus the id. T8's row 622
        // points at 900, which is never inserted. T9's ids fall as depth rises, so ordering by
        // number lists 631, then 632, then 633, children before their parents.
        Object[][] rows = {{601L, 0L, "A", "T6"}, {602L, 601L, "A.1", "T6"}, {603L, 602L, "A.1.1", "T6"}, {604L, 601L, "A.2", "T6"},
                {611L, 0L, "X", "T7"}, {612L, 0L, "Y", "T7"}, {621L, 0L, "P", "T8"}, {622L, 900L, "Q", "T8"},
                {633L, 0L, "B", "T9"}, {632L, 633L, "B.1", "T9"}, {631L, 632L, "B.1.1", "T9"}};
        for (Object[] r : rows) {
            DB.execute(DBRoute.of("epbs"), "insert into t_epbs_testtree (fid, fparent, fnumber, fname, ftag) values (?,?,?,?,?)",
                    new Object[]{r[0], r[1], "N" + r[0], r[2], r[3]});
        }
    }

    private static TreeNode build(String tag) {
        DynamicTreeContext cxt = new DynamicTreeContext("epbs_testtree");
        cxt.setqFilters(new QFilter("tag", "=", tag).toArray());
        cxt.setOrderby("number");
        cxt.setShowTypeEnum(ShowTypeEnum.NUMNAME);
        SimpleDynamicTreeBuilder<DynamicTreeContext> builder = new SimpleDynamicTreeBuilder<>(cxt);
        builder.init();
        return builder.createTreeNode();
    }

    private static List<String> ids(TreeNode node) {
        return node.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    @Test
    void singleTopRowBecomesTheRootWithItsSubtree() {
        TreeNode root = build("T6");
        assertEquals("601", root.getId());
        assertEquals("", root.getParentid());
        // NUMNAME text joins number and name with a space, so N601 and A give N601 A.
        assertEquals("N601 A", root.getText());
        assertEquals(java.util.Arrays.asList("602", "604"), ids(root));
        TreeNode leaf = root.getTreeNode("603");
        assertEquals("602", leaf.getParentid());
        assertTrue(leaf.isLeaf());
        // children listed before their parents
        root = build("T9");
        assertFalse(root.getTreeNode("632").isLeaf());
        assertTrue(root.getTreeNode("631").isLeaf());
    }

    @Test
    void severalTopRowsGetAPlaceholderRootAndSeveralParentsAreRejected() {
        TreeNode root = build("T7");
        // Two rows under parent 0 give a placeholder root with id 0, and both rows become its
        // children in number order.
        assertEquals("0", root.getId());
        assertEquals(java.util.Arrays.asList("611", "612"), ids(root));
        assertThrows(KDBizException.class, () -> build("T8"));
    }
}
