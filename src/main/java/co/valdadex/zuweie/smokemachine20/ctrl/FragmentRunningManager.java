/*
 * Keeps a back stack of fragments in a LinkedList whose head is the top. On each display request
 * it decides whether to bring an existing instance forward or to create a new one. The manager
 * owns one RunningStack and one RunningPolicy built around it, and every display or pop request
 * goes through the policy. The policy changes the stack, runs the caller's DisplayCallback or
 * FinishCallback, and reports the new top to an OnTopChangedListener. getDefault builds a new
 * manager on each call, so callers must keep their own instance to keep the stack.
 */
package co.valdadex.zuweie.smokemachine20.ctrl;

import android.content.Context;
import android.support.v4.app.Fragment;

import java.util.LinkedList;

public class FragmentRunningManager {

    Context context;
    RunningStack stack;
    RunningPolicy policy;

    private FragmentRunningManager(){};

    private FragmentRunningManager(Context context){
        this.context = context;
        stack = new RunningStack();
        policy = new RunningPolicy(stack);
    }

    public static FragmentRunningManager getDefault(Context context){
        return new FragmentRunningManager(context);
    }

    /**
     * Always instantiates a new fragment and pops nothing, even when a fragment of the same class
     * is already in the stack.
     */
    public void toDisplayFragment(Class clazz,RunningPolicy.DisplayCallback callback){
        policy.todisplay(clazz,context,callback);
    }

    public void toDisplayFragment(Class clazz,RunningPolicy.DisplayCallback callback,int killsize,boolean forceMakeNewinstance){
        policy.todisplaywithexistsclazzornewonekillsomebeforeput(clazz,context,callback,killsize,forceMakeNewinstance);
    }

    /**
     * Reuses a fragment of the same class below the top by popping those above it. Otherwise it
     * pops killsize fragments and pushes a new one.
     */
    public void toDisplayFragment(Class clazz,RunningPolicy.DisplayCallback callback,int killsize){
        policy.todisplaywithexistsclazzornewonekillsomebeforeput(clazz,context,callback,killsize,false);
    }

    public void popFragment(Fragment fragment,RunningPolicy.FinishCallback callback,boolean top_should_change){
        policy.tokill(fragment,callback,top_should_change);
    }

    public void popFragment(RunningPolicy.FinishCallback callback,boolean top_should_change){
        // Pops the top fragment. The stack must not be empty, since LinkedList.pop throws
        // NoSuchElementException.
        policy.tokill(1,callback, top_should_change);
    }

    public void setTopChangedListener(RunningPolicy.OnTopChangedListener l){
        policy.setListener(l);
    }


    public Fragment getTopFragment(){
        return stack.getTopFragment();
    }

    public int getStackSize(){
        return stack.getStackSize();
    }

    public class RunningStack{

        /**
         * push and pop work on the head, so index 0 is the top and higher indexes hold older
         * fragments.
         */
        LinkedList<Fragment> runningStack = new LinkedList<>();

        public int getStackSize() {
            return runningStack.size();
        }

        public LinkedList<Fragment> getRunningStack() {
            return runningStack;
        }

        public Fragment getTopFragment(){
            return runningStack.size() == 0 ? null : runningStack.getFirst();
        }

        /**
         * Compares class names and returns the first match counted from the top, or -1. For a
         * stack [C, A, B] with C on top, looking up A returns 1.
         */
        public int getFragmentIndexByClazz(Class fragmentClazz){
            for(int i=0;i<runningStack.size();i++){
                if(runningStack.get(i).getClass().getName().equals(fragmentClazz.getName()) ){
                    return i;
                }
            }
            return -1;
        }
    }

    public static class RunningPolicy{

        private RunningStack mstack;
        private OnTopChangedListener listener;

        public RunningPolicy(RunningStack stack){
            this.mstack = stack;
        }

        public interface DisplayCallback{
            void ondisplay(Fragment fragment, boolean isNew);
        }

        public interface FinishCallback{
            void onFinish(Fragment fragment);
        }

        public static interface OnTopChangedListener{
            public void topChanged(Fragment fragment);
        }

        /**
         * <p>todisplay 方法根据指定的 fragment 类名新建一个 instance 压入栈顶，</p>
         * <br>不检查 stack 中是否已有相同的 fragment，也不销毁栈中的实例，然后调用 DisplayCallback.ondisplay()
         * @param context
         * @param fragmentClazz
         * @param callback
         */
        public void todisplay(Class fragmentClazz,Context context,DisplayCallback callback){
            todisplaywithexistsclazzornewonekillsomebeforeput(fragmentClazz,context,callback,0,true);
        }

        public void todisplay(Class fragmentClazz,Context context,DisplayCallback callback,boolean forceMakeNewInstance){
            todisplaywithexistsclazzornewonekillsomebeforeput(fragmentClazz,context,callback,0,forceMakeNewInstance);
        }


        /**
         * <p>调用 DisplayCallback.ondisplay() 后将入参的 fragment 压入栈顶，并通知栈顶变化。</p>
         * @param fragment
         */
        public void todisplay(Fragment fragment, DisplayCallback callback){
            // The callback runs before the push, so it sees the fragment not yet on the stack.
            // isNew is always false here.
            if(callback != null){
                callback.ondisplay(fragment,false);
            }
            mstack.getRunningStack().push(fragment);
            notifyTopChanged(mstack.getTopFragment());
        }

        /**
         * 为 todisplay 方法的实现实体
         * @param fragmentClazz     想显示的 fragment 实例的类对象
         * @param context           context 用于 instantiate 一个 fragment
         * @param callback          回调函数，在 fragment 实例获取到后做一些动作
         * @param killsize          新建实例前先从栈顶 kill 掉的 fragment 数量
         * @param forceMakeNewInstance    面对相同的 fragment 要不要强制创建一个新的实例。
         */
        public void todisplaywithexistsclazzornewonekillsomebeforeput(Class fragmentClazz,Context context,DisplayCallback callback,int killsize,boolean forceMakeNewInstance){
            Fragment fragment = null;
            int pos = -1;
            // When forcing a new instance the lookup is skipped, so pos stays -1 and the
            // new-instance branch runs.
            if(!forceMakeNewInstance)
                pos = mstack.getFragmentIndexByClazz(fragmentClazz);

            // 栈中有相同的 fragment。只把按照对应的记录把它 pop 到 stack 的栈顶，然后再显示。
            if(pos > 0){
                // Popping pos fragments leaves the match on top. For example, stack [C, A, B] and
                // class A give pos 1, so one pop leaves A on top. The listener may hear the new
                // top twice, once from tokill and once below.
                tokill(pos,null,false);
                if(callback != null)
                    callback.ondisplay(mstack.getTopFragment(),false);
                notifyTopChanged(mstack.getTopFragment());
            }
            // 栈中没有得到任何相同的 fragment，根据传入的 fragmentClazz 生成一个 fragment 实例
            else if(pos < 0){
                // Old fragments are popped without a FinishCallback, so no onFinish is sent for
                // them. killsize must not exceed the stack size.
                tokill(killsize,null,false);
                // Fragment.instantiate needs a public no-argument constructor on the class.
                fragment = Fragment.instantiate(context, fragmentClazz.getName());
                mstack.getRunningStack().push(fragment);
                if(callback != null)
                    callback.ondisplay(fragment,true);
                notifyTopChanged(mstack.getTopFragment());
            }
        }

        public void tokill(int killsize,FinishCallback callback,boolean top_should_change){
            Fragment old_top_fragment = mstack.getTopFragment();
            Fragment fragment;
            // Pops from the top one at a time and calls onFinish for each. pop throws
            // NoSuchElementException if killsize is larger than the stack.
            for(int i=0;i<killsize;i++){
                fragment = mstack.getRunningStack().pop();
                if(callback != null){
                    callback.onFinish(fragment);
                }
            }
            // Compares by identity: the listener fires when a different object is on top, or when
            // forced. With killsize 0 and no force, nothing is reported.
            if(top_should_change || (old_top_fragment != mstack.getTopFragment()) )
                notifyTopChanged(mstack.getTopFragment());
        }

        public void tokill(Fragment fragment,FinishCallback callback,boolean top_should_change){
            Fragment old_top_fragment = mstack.getTopFragment();
            // Removes the first equal entry from anywhere in the stack. A fragment that is not in
            // the stack gets no callback, and only a change of top or top_should_change triggers a
            // report.
            boolean removed = mstack.getRunningStack().remove(fragment);
            if(removed && callback != null){
                callback.onFinish(fragment);
            }
            if(top_should_change || (old_top_fragment != mstack.getTopFragment()) )
                notifyTopChanged(mstack.getTopFragment());
        }

        public void setListener(OnTopChangedListener l){
            this.listener = l;
        }

        public void notifyTopChanged(Fragment top_fragment){
            if(listener != null){
                listener.topChanged(top_fragment);
            }
        }

    }

}
