package com.emc.ecs.vSpherePlugin.dataAdapters.base;

import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSpec;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Orders ResultItem objects by each ordering property in turn. Strings are compared in natural
 * order, so a run of digits counts as one number: "vol2" sorts before "vol10".
 */
public class AlphanumericComperator implements Comparator{
	private List<OrderCriteria> orderKeys = new ArrayList<OrderCriteria>();
	protected final static EcsLogger _logger = ECSLogFactory.getLogger(AlphanumericComperator.class);
	
	public  AlphanumericComperator(ResultSpec resultSpec){
		if (resultSpec.order.orderingProperties.length > 0)
		{
			for (OrderingPropertySpec propSpec : resultSpec.order.orderingProperties)
			{
				String orderType = "ASCENDING";
				try
				{
				    // orderingType is read by reflection. If the field is missing, the order stays
				    // "ASCENDING". Other reflection errors are logged and also leave it ascending.
				    Field field = propSpec.getClass().getDeclaredField("orderingType");               
				    field.setAccessible(true);
				    orderType = field.get(propSpec).toString();
				    
				}catch(NoSuchFieldException fex)
				{
					
				}
				  catch (SecurityException e) {
					  _logger.error(String.format("Error when trying to sort the list for property %s", propSpec.propertyNames[0]),e);
					} catch (IllegalArgumentException e) {
						_logger.error(String.format("Error when trying to sort the list for property %s", propSpec.propertyNames[0]),e);
					} catch (IllegalAccessException e) {
						_logger.error(String.format("Error when trying to sort the list for property %s", propSpec.propertyNames[0]),e);
					}
				// Only the first property name of each ordering spec is used as a key.
				orderKeys.add(new OrderCriteria(propSpec.propertyNames[0],orderType ));
			}
		}
		
	}
	public  int compare(Object o1,Object o2){
		// An item with no properties compares equal to every other item.
		if (((ResultItem)o1).properties.length == 0 || ((ResultItem)o2).properties.length == 0)
		{
			return 0;
		}
		for(OrderCriteria key : orderKeys){
			int res = compare(getPropValue(key.propName,(ResultItem)o1),getPropValue(key.propName,(ResultItem)o2)); 
			if (res != 0){
				 // A descending key flips the sign. Later keys are consulted only when earlier
				 // ones tie.
				 return res*(key.sortType ==OrderCriteria.SortType.ASCENDING ? 1:-1); 
			}
		}
		return 0;
	}
    /**
     * Returns null when the item lacks the property. The string compare treats null as equal to
     * anything.
     */
    private String getPropValue(String key,ResultItem item){
    	for(PropertyValue prop : item.properties){
    		if(key.equals(prop.propertyName)){
    			return prop.value == null ? null : prop.value.toString();
    		}
    	}
    	return null;
    }
    
    private int compare(String s1, String s2)
    {
        int valueSum;//will hold the final result  

        if ((s1 != null) && (s2 != null) && !s1.equals(s2))
        {

            int index1 = 0;//will hold the position of the current character for s1  

            int index2 = 0;//same for string s2  

            while ((index1 < s1.length()) && (index2 < s2.length()))
            {
                char ch1 = s1.charAt(index1);//current character from s1  

                char ch2 = s2.charAt(index2);//current character from s2  

                //first check - if both character are digits  

                if (Character.isDigit(ch1) && Character.isDigit(ch2))
                {
                    // Buffers are sized to the whole string so any digit run fits. Unused slots
                    // stay '\0', and trim() strips them: "a12b" gives "12\0\0", which trims to
                    // "12".
                    char[] num1 = new char[s1.length()];//the representation of number converted from s1  

                    char[] num2 = new char[s2.length()];//the representation of number converted from s2  

                    //find out the whole number from s1  

                    int numindex1 = index1;//let the current position of character and the number length  

                    int numlen1 = 0;      //be eq.  

                    do
                    {
                        ch1 = s1.charAt(numindex1);
                        num1[numlen1] = ch1;
                        numlen1++;//add the length of the number  

                        numindex1++;
                    }
                    while ((numindex1 < s1.length()) && (Character.isDigit(s1.charAt(numindex1))));

                    //same for s2  

                    int numindex2 = index2;
                    int numlen2 = 0;
                    do
                    {
                        ch2 = s2.charAt(numindex2);
                        num2[numlen2] = ch2;
                        numlen2++;
                        numindex2++;//increment the current position in s2  

                    }
                    while ((numindex2 < s2.length()) && (Character.isDigit(s2.charAt(numindex2))));

                    //convert numbers from s1 and s2 to big integers  

                    BigInteger num1Int = new BigInteger(new String(num1).trim());
                    BigInteger num2Int = new BigInteger(new String(num2).trim());
                    // Digit runs compare by value, whatever their length.
                    int numCompRes =num1Int.compareTo(num2Int);

                    //compare the two numbers - if they are different return the result of  

                    //this comparison  

                    if (numCompRes != 0)
                    {
                        return numCompRes;
                    }

                    index1 = numindex1;//new position in s1 after reading the number  

                    index2 = numindex2;//new position in s2 after reading the number  

                }
                else
                //if not digits perform regular comparison  

                {
                    if (ch1 != ch2)
                    {
                        // Same as ch1 - ch2, so the comparison is case-sensitive: 'B' sorts before
                        // 'a'.
                        return String.valueOf(ch1).compareTo(String.valueOf(ch2));
                    }
                    else
                    {
                        index1++;
                        index2++;
                    }
                }
            } //end while  

            // at this point one or both strings have been fully read


            valueSum = (s1.length() - index1) - (s2.length() - index2);
            if (valueSum == 0) valueSum = s1.length() - s2.length();


        }
        else
        //strings are eq. or null - so return 0  

        {
            return 0;
        }

        // If one string runs out first, it sorts first; on a full tie, the shorter sorts first. "a01" vs "a1" ties on value 1,
        // then 3 - 2 = 1, so "a01" sorts after.
        return valueSum; //return the value of the comparison  

    }
    
    private static class OrderCriteria{
  
       public String propName;
       public SortType sortType;

       public OrderCriteria(String propName, String sortType){
    	   this.propName = propName;
    	   // Any value other than exactly "ASCENDING" becomes DESCENDING.
    	   this.sortType = "ASCENDING".equals(sortType) ? SortType.ASCENDING :SortType.DESCENDING;
       }

       public static enum  SortType {ASCENDING,DESCENDING};
    }
}
