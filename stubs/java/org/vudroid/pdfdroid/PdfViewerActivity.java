// Stand-in for the vudroid PDF viewer (org.vudroid.pdfdroid): no PDF renderer is available, so this plain screen
// only shows the document's name (extra "fileName") and address (extra "fileUrl").
package org.vudroid.pdfdroid;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class PdfViewerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String fileName = getIntent().getStringExtra("fileName");
		String fileUrl = getIntent().getStringExtra("fileUrl");
		TextView text = new TextView(this);
		text.setText(fileUrl == null ? fileName : fileName + "\n" + fileUrl);
		setContentView(text);
	}
}
