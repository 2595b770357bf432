/*
 * Loads a server-defined form, shows it and submits it. The loadForm runnable runs off the UI
 * thread. It fetches the form and, field by field, the choices of each select field, then posts
 * the result to updateHandler so that showForm builds the views on the UI thread. catalogs and
 * inputs are filled in the same order as form.FormShows, and submit reads them by that shared
 * index. A file picked through onActivityResult lands in files under its field name, and submit
 * sends files separately from the encoded text values.
 */
package cn.ralrotra.client664809;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralrotra.client664809.api.Action;
import cn.ralrotra.client664809.api.FormFile;
import cn.ralrotra.client664809.api.Model;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A server form (Action.Show): one input per field, select choices from Action.Catalog, files
 * picked through ACTION_GET_CONTENT; submit hands the values to ActionHandle.
 */
public class ActionActivity extends Activity {
	/**
	 * Request code of the file picker; onActivityResult drops any result that carries a different
	 * code.
	 */
	static final int REQUEST_FILE = 1;
	Model.ActionItem ai;
	Model.ApiFormShowList form;
	/**
	 * First ActionItem of the loaded form, or null before loading and when the form has none; the
	 * submit button does nothing while this is null.
	 */
	Model.ActionItem submitItem;
	/**
	 * True when the screen is embedded in a group; the title then goes to the parent activity
	 * instead of this one.
	 */
	boolean innerGroup = false;
	String innerBasicTitle = "";
	//每个字段的选择项(非select字段为null)和输入控件，与form.FormShows一一对应
	ArrayList<Model.ApiSelectLists> catalogs = new ArrayList<Model.ApiSelectLists>();
	ArrayList<View> inputs = new ArrayList<View>();
	//已选择的文件，按字段名
	HashMap<String, FormFile> files = new HashMap<String, FormFile>();
	/**
	 * The file field and button of the most recent picker launch, so the next onActivityResult
	 * knows which field the picked file belongs to.
	 */
	Model.FormShow fileField;
	Button fileButton;
	Handler updateHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.mApp.addActivity(this);
		setContentView(R.layout.actionform);
		// The ActionItem extra must be present, because loadForm dereferences ai without a check.
		ai = (Model.ActionItem)getIntent().getSerializableExtra("ActionItem");
		innerGroup = getIntent().getBooleanExtra("innerGroup", false);
		innerBasicTitle = getIntent().getStringExtra("innerBasicTitle");
		findViewById(R.id.af_submit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Ignores taps made before the form has loaded.
				if (submitItem != null)
					submit();
			}
		});
		// Network calls must not run on the UI thread, so the form loads on its own thread.
		new Thread(loadForm).start();
	}

	private Runnable loadForm = new Runnable() {
		public void run() {
			try {
				final Model.ApiFormShowList list = Action.Show(ActionActivity.this, ai.ZID, ai.ActionID, ai.SourceID,
						ai.ActionParam, ai, false);
				final ArrayList<Model.ApiSelectLists> lists = new ArrayList<Model.ApiSelectLists>();
				for (int i = 0; i < list.FormShows.size(); i++) {
					Model.FormShow field = list.FormShows.get(i);
					// Makes one Catalog request per select field, one after another on this
					// thread, and adds exactly one entry per field so that lists stays
					// index-aligned with FormShows.
					lists.add(field.Type.equals("select") ? Action.Catalog(ActionActivity.this, ai.ZID, ai.ActionID,
							field.CataLogID, null, ai.SourceID, ai.ActionParam, ai, false) : null);
				}
				// Views may only be touched on the UI thread, so the result is handed over through
				// the handler.
				updateHandler.post(new Runnable() {
					public void run() {
						// A failed status shows the server's ReturnCode as the error text and
						// offers a retry.
						if (list.Status.Status)
							showForm(list, lists);
						else
							showError(list.Status.ReturnCode);
					}
				});
			} catch (final Exception e) {
				updateHandler.post(new Runnable() {
					public void run() {
						showError(e.getMessage());
					}
				});
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		//在分组中时，恢复上层的标题
		if (innerGroup && form != null)
			showTitle();
	}

	//在分组中时，标题显示在上层
	void showTitle() {
		if (innerGroup) {
			try {
				// Any failure while setting the parent's title is swallowed, and the title stays
				// as it was.
				getParent().setTitle(Html.fromHtml(innerBasicTitle + "-" + form.Title));
			} catch (Exception e) {
			}
		} else
			setTitle(Html.fromHtml(form.Title));
	}

	void showForm(Model.ApiFormShowList list, ArrayList<Model.ApiSelectLists> lists) {
		form = list;
		catalogs = lists;
		showTitle();
		submitItem = form.ActionItems.size() > 0 ? form.ActionItems.get(0) : null;
		((Button)findViewById(R.id.af_submit)).setText(submitItem == null || submitItem.ActionName.equals("")
				? "提交" : submitItem.ActionName);
		LinearLayout fields = (LinearLayout)findViewById(R.id.af_fields);
		// Clears everything so that a reload after a retry starts the inputs again at index 0 and
		// drops previously picked files.
		fields.removeAllViews();
		inputs.clear();
		files.clear();
		for (int i = 0; i < form.FormShows.size(); i++) {
			final Model.FormShow field = form.FormShows.get(i);
			TextView label = new TextView(this);
			label.setText(field.Label);
			fields.addView(label);
			View input;
			if (field.Type.equals("select")) {
				Spinner spinner = new Spinner(this);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// Falls back to choice 0 when no choice's Value equals field.Value; when several
				// match, the last one wins (values a, b, b with field value b select position 2).
				int selected = 0;
				for (int j = 0; j < catalogs.get(i).SelectItems.size(); j++) {
					adapter.add(catalogs.get(i).SelectItems.get(j).Name);
					if (catalogs.get(i).SelectItems.get(j).Value.equals(field.Value))
						selected = j;
				}
				spinner.setAdapter(adapter);
				spinner.setSelection(selected);
				input = spinner;
			} else if (field.Type.equals("file")) {
				final Button button = new Button(this);
				button.setText("选择文件");
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Records which field this picker serves before launching it; only the
						// latest launch is remembered.
						fileField = field;
						fileButton = button;
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("*/*");
						startActivityForResult(intent, REQUEST_FILE);
					}
				});
				input = button;
			} else {
				EditText edit = new EditText(this);
				edit.setText(field.Value);
				input = edit;
			}
			// The input for field i sits at index i, and submit casts it to Spinner or EditText
			// according to the field's type.
			inputs.add(input);
			fields.addView(input);
		}
	}

	//组合"&字段名=值"参数并交给ActionHandle提交
	void submit() {
		StringBuilder param = new StringBuilder();
		try {
			for (int i = 0; i < form.FormShows.size(); i++) {
				Model.FormShow field = form.FormShows.get(i);
				String value;
				// File fields are not encoded; their data travel in the files array instead.
				if (field.Type.equals("file"))
					continue;
				if (field.Type.equals("select")) {
					int pos = ((Spinner)inputs.get(i)).getSelectedItemPosition();
					// The position is negative when the spinner has no items, and the value is
					// then empty.
					value = pos < 0 ? "" : catalogs.get(i).SelectItems.get(pos).Value;
				} else
					value = ((EditText)inputs.get(i)).getText().toString();
				// Names are appended unencoded and values are UTF-8 URL-encoded, so the name title
				// with the value a b gives &title=a+b.
				param.append("&" + field.Name + "=" + URLEncoder.encode(value, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
		}
		// Passes null rather than an empty array when no file was picked.
		ActionHandle.GetOpenIntent(this, submitItem, param.toString(),
				files.isEmpty() ? null : files.values().toArray(new FormFile[0]));
	}

	void showError(String message) {
		try {
			// Errors while showing the dialog, for example when the window is already gone, are
			// swallowed.
			new AlertDialog.Builder(this).setIcon(R.drawable.icon32x32).setTitle("提示").setMessage(message)
					.setPositiveButton("重试", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							new Thread(loadForm).start();
						}
					})
					.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returns without action on cancel, on a result with no data and on any other request.
		if (requestCode != REQUEST_FILE || resultCode != RESULT_OK || data == null || data.getData() == null)
			return;
		Uri uri = data.getData();
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The whole file is read into memory in 4096-byte chunks.
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			in.close();
			String type = getContentResolver().getType(uri);
			// Picking again for the same field replaces the earlier file; the MIME type falls back
			// to application/octet-stream.
			files.put(fileField.Name, new FormFile(uri.getLastPathSegment(), out.toByteArray(), fileField.Name,
					type == null ? "application/octet-stream" : type));
			fileButton.setText("选择文件: " + uri.getLastPathSegment());
		} catch (Exception e) {
			Toast.makeText(this, "读取文件失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
}
