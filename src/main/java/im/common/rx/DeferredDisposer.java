package im.common.rx;

import im.common.Disposable;

import javax.annotation.Nullable;

/**
 * Stands for a Disposable that is set later; closing before it is set closes it when it is set.
 */
public class DeferredDisposer
	implements Disposable
{
	public static DeferredDisposer create()
	{
		return new DeferredDisposer();
	}

	@Nullable
	private Disposable _target;
	private boolean _closed;

	public void setTo(Disposable target)
	{
		synchronized(this)
		{
			if(!_closed)
			{
				_target = target;
				return;
			}
		}
		// If already closed, the target is closed at once. This happens outside the lock, so its
		// close never runs while this object is locked.
		target.close();
	}

	@Override
	public void close()
	{
		Disposable target;
		synchronized(this)
		{
			// Repeated closes do nothing.
			if(_closed)
				return;
			_closed = true;
			target = _target;
		}
		if(target != null)
			target.close();
	}
}
