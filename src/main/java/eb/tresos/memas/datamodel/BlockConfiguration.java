package eb.tresos.memas.datamodel;

import dreisoft.tresos.datamodel2.api.model.DCtxt;
import dreisoft.tresos.guidedconfig.api.gui.databinding.MementoOperationHandler;
import dreisoft.tresos.guidedconfig.api.memento.Memento;

/**
 * An Ea or Fee block configuration in storage.
 */
public class BlockConfiguration extends DataObject {
	private String blockConfigurationId;
	private BlockType blockConfigurationType;
	private long blockConfigurationBlockNumber;
	private boolean blockNumberManuallyEdited;
	private long blockConfigurationBlockSize;
	private boolean blockConfigurationImmediateData;
	private long blockConfigurationNoOfWriteCycles;
	private String referencedBlockDescriptor;
	/**
	 * The ASPath of the Ea or Fee module that the configuration belongs to.
	 */
	private String location;
	/**
	 * The ASPath of the device index context.
	 */
	private String deviceIndexPath;
	private boolean moduleModified;
	/**
	 * The link to the configuration's container in the host's model.
	 */
	private DCtxt modelObject;
	private int numberImporterInfo;
	private int noOfWriteCyclesImporterInfo;
	private int deviceIndexImporterInfo;
	private int immediateDataImporterInfo;
	private int sizeImporterInfo;

	public BlockConfiguration(Memento memento) {
		super(memento);
	}

	public void setBlockConfigurationId(String blockConfigurationId, MementoOperationHandler moh) {
		this.blockConfigurationId = blockConfigurationId;
	}

	public BlockType getBlockConfigurationType() {
		return blockConfigurationType;
	}

	public void setBlockConfigurationType(BlockType blockConfigurationType, MementoOperationHandler moh) {
		this.blockConfigurationType = blockConfigurationType;
	}

	public long getBlockConfigurationBlockNumber() {
		return blockConfigurationBlockNumber;
	}

	public void setBlockConfigurationBlockNumber(long blockConfigurationBlockNumber, MementoOperationHandler moh) {
		this.blockConfigurationBlockNumber = blockConfigurationBlockNumber;
	}

	/**
	 * @return whether a user typed the block number.
	 */
	public boolean isBlockNumberManuallyEdited() {
		return blockNumberManuallyEdited;
	}

	public void setBlockNumberManuallyEdited(boolean blockNumberManuallyEdited, MementoOperationHandler moh) {
		this.blockNumberManuallyEdited = blockNumberManuallyEdited;
	}

	public long getBlockConfigurationBlockSize() {
		return blockConfigurationBlockSize;
	}

	public void setBlockConfigurationBlockSize(long blockConfigurationBlockSize, MementoOperationHandler moh) {
		this.blockConfigurationBlockSize = blockConfigurationBlockSize;
	}

	public boolean isBlockConfigurationImmediateData() {
		return blockConfigurationImmediateData;
	}

	public void setBlockConfigurationImmediateData(boolean blockConfigurationImmediateData,
			MementoOperationHandler moh) {
		this.blockConfigurationImmediateData = blockConfigurationImmediateData;
	}

	public long getBlockConfigurationNoOfWriteCycles() {
		return blockConfigurationNoOfWriteCycles;
	}

	public void setBlockConfigurationNoOfWriteCycles(long blockConfigurationNoOfWriteCycles,
			MementoOperationHandler moh) {
		this.blockConfigurationNoOfWriteCycles = blockConfigurationNoOfWriteCycles;
	}

	/**
	 * @return the name of the referenced block descriptor.
	 */
	public String getReferencedBlockDescriptor() {
		return referencedBlockDescriptor;
	}

	public void setReferencedBlockDescriptor(String referencedBlockDescriptor, MementoOperationHandler moh) {
		this.referencedBlockDescriptor = referencedBlockDescriptor;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location, MementoOperationHandler moh) {
		this.location = location;
	}

	public String getDeviceIndexPath() {
		return deviceIndexPath;
	}

	/**
	 * @param dctxt is the context in which the device index path is looked up.
	 * @return the context under dctxt with the device index path, or null when unset or absent.
	 */
	public DCtxt getDeviceIndexContext(DCtxt dctxt) {
		return DataModelHelpers.getContextByPath(dctxt, deviceIndexPath);
	}

	/**
	 * Keeps the ASPath of the given context as the device index path.
	 */
	public void setDeviceIndexContext(DCtxt deviceIndexContext, MementoOperationHandler moh) {
		this.deviceIndexPath = deviceIndexContext.getPathWithoutType("ASPath");
	}

	public boolean isModuleModified() {
		return moduleModified;
	}

	public void setModuleModified(boolean moduleModified) {
		this.moduleModified = moduleModified;
	}

	public void setModelObject(DCtxt modelObject) {
		this.modelObject = modelObject;
	}

	public void setBlockConfigurationNumberImporterInfo(int numberImporterInfo) {
		this.numberImporterInfo = numberImporterInfo;
	}

	public void setBlockConfigurationNoOfWriteCyclesImporterInfo(int noOfWriteCyclesImporterInfo) {
		this.noOfWriteCyclesImporterInfo = noOfWriteCyclesImporterInfo;
	}

	public void setBlockConfigurationDeviceIndexImporterInfo(int deviceIndexImporterInfo) {
		this.deviceIndexImporterInfo = deviceIndexImporterInfo;
	}

	public void setBlockConfigurationImmediateDataImporterInfo(int immediateDataImporterInfo) {
		this.immediateDataImporterInfo = immediateDataImporterInfo;
	}

	public void setBlockConfigurationSizeImporterInfo(int sizeImporterInfo) {
		this.sizeImporterInfo = sizeImporterInfo;
	}
}
