package cn.ralrotra.client664809;

/**
 * List screen for ActionType 1 with UIControl 1; CListActivity loads, pages and acts on the list.
 */
public class CListGridActivity extends CListActivity {
}
