/*
 * Wraps another Runnable so that, once it returns, the main activity's selectPenRootView is
 * switched into its error state.
 */
package cn.galnotia.draw.activities;

class ErrorCallbackRunnable implements Runnable
{

	final MainActivity activity;
	final Runnable runnable;

	ErrorCallbackRunnable
			(MainActivity mainactivity, Runnable runnable1)
	{
		activity = mainactivity;
		runnable = runnable1;
	}

	@Override
	public void run()
	{
		// The wrapped task runs first, and setError is reached only if it returns normally; an
		// exception from it skips setError.
		runnable.run();
		activity.selectPenRootView.setError();
	}

}
