package zero.data.utils;

import com.ibm.pdq.runtime.exception.DataRuntimeException;

import java.lang.reflect.Method;

public class BeanUtils
{
	/**
	 * Calls the bean's public one-argument setter for the property with the value. A property with
	 * no setter is skipped; a setter that fails becomes DataRuntimeException.
	 */
	public static void setValue(Object bean, String property, Object value)
	{
		String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
		for (Method method : bean.getClass().getMethods())
		{
			if (method.getName().equals(setter) && method.getParameterCount() == 1)
			{
				try
				{
					method.invoke(bean, value);
				}
				catch (Exception e)
				{
					throw new DataRuntimeException(e);
				}
				return;
			}
		}
	}
}
