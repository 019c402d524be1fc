/*
 * Lists lint issues in a dialog: the prompt message on top, then one underlined text row per
 * issue. Tapping a row opens that issue's documentation anchor through an ACTION_VIEW intent. The
 * title, message and base URL all come from the LintPrompt given at construction, and the confirm
 * button only dismisses.
 */
package cn.m4399.operate.initilize;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

import java.util.List;

class SdkIssueDialog extends ActionDialog {
    private final String message;
    private final String issuesUrl;
    private final List<SdkLint.Issue> issueList;

    public SdkIssueDialog(Activity activity, List<SdkLint.Issue> issues, ConfigModel.LintPrompt lintPrompt) {
        super(activity, new AbsDialog.Builder().title(lintPrompt.title)
                .width(R.dimen.m4399_dialog_width_medium)
                .layout(R.layout.m4399_ope_init_issues_dialog)
                .positiveButton(R.string.m4399_action_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }));

        // The list is walked once when the view is created, so rows appear in the same order as
        // the issues were collected.
        issueList = issues;
        message = lintPrompt.message;
        issuesUrl = lintPrompt.issuesUrl;
    }

    @Override
    protected void onViewCreated() {
        ((TextView) findViewById(R.id.m4399_ope_lint_issues_message)).setText(message);

        LinearLayout container = (LinearLayout) findViewById(R.id.m4399_ope_init_issues_container);
        for (final SdkLint.Issue issue : issueList) {
            // A fresh row is inflated for every issue and underlined so it reads as a link.
            TextView item = (TextView) AlContext.inflate(R.layout.m4399_ope_init_issue_item);
            item.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            item.setText(issue.name);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent redirect = new Intent(Intent.ACTION_VIEW);
                    // The link is issuesUrl plus "#" plus the issue anchor; an issue with anchor
                    // "file_provider" opens issuesUrl#file_provider.
                    redirect.setData(Uri.parse(issue.refer(issuesUrl)));
                    ActivityExt.start(redirect);
                }
            });
            // Rows are appended in list order; an empty list leaves the container empty under the
            // message.
            container.addView(item);
        }
    }
}
