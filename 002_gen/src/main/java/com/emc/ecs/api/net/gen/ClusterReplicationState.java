/*
 * Gives each cluster replication state a fixed wire number through the EnumLite interface.
 * valueOf(int) turns a number back into its constant and returns null for anything outside 0 to 5,
 * so callers must check the result for null.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.EnumLite;

public enum ClusterReplicationState implements EnumLite<ClusterReplicationState>
{
    REPL_STATE_INVALID(0),
    MOVE_TO_DEGRADED(1),
    DEGRADED(2),
    RESYNC(3),
    NORMAL(4),
    STOPPING(5);
    
    public final int number;
    
	private ClusterReplicationState (int number)
    {
        this.number = number;
    }
    
	public int getNumber() { return number; }
    
	public static ClusterReplicationState valueOf(int number)
    {
		switch(number)
		{
		    case 0: return REPL_STATE_INVALID;
		    case 1: return MOVE_TO_DEGRADED;
		    case 2: return DEGRADED;
		    case 3: return RESYNC;
		    case 4: return NORMAL;
		    case 5: return STOPPING;
            default: return null;
		}
    }
    
}
