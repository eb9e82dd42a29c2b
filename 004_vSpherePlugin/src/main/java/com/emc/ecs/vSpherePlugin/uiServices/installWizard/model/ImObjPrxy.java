/*
 * Holds one SVM's settings as strings and a number: a name, a management address and two data
 * addresses with their masks, a default gateway, a datastore name, a password and a size in GB. It
 * has only the implicit no-argument constructor, so every value is filled through setters and
 * starts as null or 0.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model;

public class ImObjPrxy {
    private String name;
    /**
     * Addresses, masks and the gateway are plain strings with no format check. The second data
     * address is paired with svmDataMask2, and the first with svmDataMask.
     */
    private String svmMgmtIp;
    private String svmDataIp;
    private String svmDataIp2;
    private String svmMgmtMask;
    private String svmDataMask;
    private String svmDataMask2;
    private String svmDefaultGateway;
    private String datastore;
    /**
     * Stored and returned as given. toString leaves this field out, so printing the object does
     * not show it.
     */
    private String password;
    /**
     * Reads 0 until setSizeInGB is called; no range check is made on the value set.
     */
    private int sizeInGB;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSvmMgmtIp() {
        return svmMgmtIp;
    }
    public void setSvmMgmtIp(String svmMgmtIp) {
        this.svmMgmtIp = svmMgmtIp;
    }

    public String getSvmDataIp() {
        return svmDataIp;
    }

    public void setSvmDataIp(String svmDataIp) {
        this.svmDataIp = svmDataIp;
    }

    public String getSvmDefaultGateway() {
        return svmDefaultGateway;
    }

    public void setSvmDefaultGateway(String svmDefaultGateway) {
        this.svmDefaultGateway = svmDefaultGateway;
    }

    public String getSvmDataIp2() {
        return svmDataIp2;
    }

    public void setSvmDataIp2(String svmDataIp2) {
        this.svmDataIp2 = svmDataIp2;
    }

    public String getSvmMgmtMask() {
        return svmMgmtMask;
    }

    public void setSvmMgmtMask(String svmMgmtMask) {
        this.svmMgmtMask = svmMgmtMask;
    }

    public String getSvmDataMask() {
        return svmDataMask;
    }

    public void setSvmDataMask(String svmDataMask) {
        this.svmDataMask = svmDataMask;
    }

    public String getSvmDataMask2() {
        return svmDataMask2;
    }

    public void setSvmDataMask2(String svmDataMask2) {
        this.svmDataMask2 = svmDataMask2;
    }

    public String getDatastore() {
        return datastore;
    }

    public void setDatastore(String datastore) {
        this.datastore = datastore;
    }

	public int getSizeInGB() {
		return sizeInGB;
	}

	public void setSizeInGB(int sizeInGB) {
		this.sizeInGB = sizeInGB;
	}

	@Override
	public String toString() {
		return "ImObjPrxy{" +
				"name='" + name + '\'' +
				", svmMgmtIp='" + svmMgmtIp + '\'' +
				", svmDataIp='" + svmDataIp + '\'' +
				", svmDataIp2='" + svmDataIp2 + '\'' +
				", svmMgmtMask='" + svmMgmtMask + '\'' +
				", svmDataMask='" + svmDataMask + '\'' +
				", svmDataMask2='" + svmDataMask2 + '\'' +
				", svmDefaultGateway='" + svmDefaultGateway + '\'' +
				", datastore='" + datastore + '\'' +
				", sizeInGB=" + sizeInGB +
				'}';
	}
}
