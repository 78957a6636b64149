package im.common.collections;

import java.util.Arrays;

import javax.annotation.Nullable;

/**
 * A key made of several parts; two keys are equal when their parts are.
 */
public class CompoundKey
{
	public static CompoundKey from(Object... parts)
	{
		return new CompoundKey(parts);
	}

	private final Object[] _parts;

	private CompoundKey(Object[] parts)
	{
		// The array is kept, not copied, so changing a part after the key is in a map loses the
		// entry.
		_parts = parts;
	}

	@Override
	public boolean equals(@Nullable Object other)
	{
		// Parts compare with equals, so nested arrays match only by identity.
		return other instanceof CompoundKey && Arrays.equals(_parts, ((CompoundKey)other)._parts);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(_parts);
	}
}
