/*
 * Dialog that shows a queue message's room name and text, with a button that dismisses it.
 * newInstance stores the message in the arguments Bundle rather than a field, so the message
 * outlives the fragment being recreated by the framework. onCreateView reads it back under the
 * same "info" key before filling the two text views.
 */
package com.pridatra.catchtoy.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridatra.catchtoy.bean.QueueOkInfo;
import com.pridatra.jiawawa.R;

public class QueueDialogFragment extends DialogFragment {
    public static QueueDialogFragment newInstance(QueueOkInfo info) {
        Bundle args = new Bundle();
        args.putSerializable("info", info);
        QueueDialogFragment fragment = new QueueDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires creation through newInstance: without arguments, getArguments returns null and
        // this line throws.
        QueueOkInfo info = (QueueOkInfo) getArguments().getSerializable("info");
        View view = inflater.inflate(R.layout.dialog_queue, container, false);
        ((TextView) view.findViewById(R.id.queue_room)).setText(info.roomName);
        ((TextView) view.findViewById(R.id.queue_message)).setText(info.message);
        view.findViewById(R.id.queue_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
