// Stand-in for the support library's AlertDialog under its shrunk name android.support.v7.app.c, built
// on the framework's AlertDialog. Its builder c.a keeps the dialog's parameters in field a (c.b): the
// context (a), title (f), message (h), positive text and listener (i, j), negative text and listener
// (l, n), cancel listener (o) and content view (w).
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {
    protected c(Context context) {
        super(context);
    }

    public static class b {
        public final Context a;
        public CharSequence f;
        public CharSequence h;
        public CharSequence i;
        public DialogInterface.OnClickListener j;
        public CharSequence l;
        public DialogInterface.OnClickListener n;
        public DialogInterface.OnCancelListener o;
        public View w;

        b(Context context) {
            a = context;
        }
    }

    public static class a {
        public final b a;

        public a(Context context) {
            a = new b(context);
        }

        public a b(CharSequence message) {
            a.h = message;
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            a.i = a.a.getText(android.R.string.ok);
            a.j = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.o = listener;
            return this;
        }

        public a a(View view) {
            a.w = view;
            return this;
        }

        public c a() {
            c dialog = new c(a.a);
            if (a.f != null) {
                dialog.setTitle(a.f);
            }
            if (a.h != null) {
                dialog.setMessage(a.h);
            }
            if (a.i != null) {
                dialog.setButton(BUTTON_POSITIVE, a.i, a.j);
            }
            if (a.l != null) {
                dialog.setButton(BUTTON_NEGATIVE, a.l, a.n);
            }
            if (a.w != null) {
                dialog.setView(a.w);
            }
            dialog.setOnCancelListener(a.o);
            return dialog;
        }
    }
}
