/*
 * Base for fragments shown like dialogs: a FragmentRunningManager takes them off its stack, and
 * four listener hooks report OK, cancel, finish and back-press to whoever set them. Each setter
 * returns this, so the setup calls can be chained before the fragment is shown.
 */
package co.valdadex.zuweie.smokemachine20;

import android.support.v4.app.Fragment;

import co.valdadex.zuweie.smokemachine20.ctrl.FragmentRunningManager;

public abstract class DlgStyleFragment extends Fragment{
    FragmentRunningManager frm;

    OkListener okListener;
    CancelListener cancelListener;
    FinishListener finishListener;
    BackPressedListener backPressedListener;

    /**
     * The default reports the press to the back-press listener and always returns true.
     */
    public boolean onBackPressed() {
        //overwrite to see if the fragment can process back pressed
        //return false if not
        notifyBackPressed();
        return true;
    }

    public void updateUi() {
        //update the view here
    }

    public DlgStyleFragment setOkListener(OkListener okl) {
        this.okListener = okl;
        return this;
    }

    public DlgStyleFragment setCancelListener(CancelListener cancell) {
        this.cancelListener = cancell;
        return this;
    }

    public DlgStyleFragment setFinishListener(FinishListener fl) {
        this.finishListener = fl;
        return this;
    }

    public DlgStyleFragment setBackPressedListener(BackPressedListener bl) {
        this.backPressedListener = bl;
        return this;
    }

    public DlgStyleFragment setFragmentRunningManager(FragmentRunningManager frm) {
        this.frm = frm;
        return this;
    }

    public void finish() {
        finish(false);
    }

    /**
     * frm is dereferenced here, so setFragmentRunningManager has to come first. The fragment is
     * popped before the finish listener runs; update goes straight to popFragment, and finish()
     * passes false.
     */
    public void finish(boolean update) {
        this.frm.popFragment(this, null, update);
        notifyFinish();
    }

    /**
     * Each notify method does nothing while its listener is null.
     */
    public void notifyOk() {
        if (this.okListener != null) {
            this.okListener.onOk(this);
        }
    }

    public void notifyCancel() {
        if (this.cancelListener != null) {
            this.cancelListener.onCancel(this);
        }
    }

    public void notifyFinish() {
        if (this.finishListener != null) {
            this.finishListener.onFinish(this);
        }
    }

    public void notifyBackPressed() {
        if (this.backPressedListener != null) {
            this.backPressedListener.OnBackPressed(this);
        }
    }


    public interface OkListener {
        void onOk(DlgStyleFragment dsf);
    }

    public interface CancelListener {
        void onCancel(DlgStyleFragment dsf);
    }

    public interface FinishListener {
        void onFinish(DlgStyleFragment dsf);
    }

    public interface BackPressedListener {
        void OnBackPressed(DlgStyleFragment dsf);
    }
}
