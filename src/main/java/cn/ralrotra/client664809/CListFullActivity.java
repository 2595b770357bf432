package cn.ralrotra.client664809;

/**
 * List screen for ActionType 1 with UIControl 4; CListActivity loads, pages and acts on the list.
 */
public class CListFullActivity extends CListActivity {
}
