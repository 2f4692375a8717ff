/*
 * Holds the settings of one NvM block as the host fills them, together with the numbers the
 * configurator writes back. Each setter stores its value as given, with no range check. Each
 * getter returns the field unchanged, except getNvmTargetReference, which resolves the stored path
 * against a context tree through DataModelHelpers.getContextByPath. The object holds only a name
 * on creation, and every other field keeps the Java default until set, apart from the identifier.
 */
package eb.tresos.memas.datamodel;

import dreisoft.tresos.datamodel2.api.model.DCtxt;
import dreisoft.tresos.guidedconfig.api.gui.databinding.MementoOperationHandler;

/**
 * An NvM block descriptor, as the host fills it from the NvM configuration.
 */
public class BlockDescriptor {
	/**
	 * Fixed at construction, and the only field the constructor sets.
	 */
	private final String name;
	/**
	 * "NVM_BLOCK_NATIVE", "NVM_BLOCK_REDUNDANT" or "NVM_BLOCK_DATASET".
	 */
	private String blockManagementType;
	/**
	 * Kept separately from the current management type, so both values can be held at once.
	 */
	private String prevManagementType;
	private BlockType targetBlockType;
	/**
	 * Stays 0 until set. The example sets 3 for a dataset block.
	 */
	private int nvmNvBlockNum;
	/**
	 * Stays 0 until set. With 2 data selection bits the tests expect base 2 for the numbers 8, 9
	 * and 10, which matches the number >> bits rule in MemAsValidator.
	 */
	private long blockBaseNumber;
	/**
	 * The tests compare this with assertSame against the configuration in storage, so it is the
	 * stored object itself.
	 */
	private BlockConfiguration startingMappedBlockConfiguration;
	/**
	 * -1 for a descriptor that has no identifier yet.
	 */
	private long nvRamBlockIdentifier = -1;
	/**
	 * The tests expect the driver index of the referred module's general container here, 1 for Eep
	 * and 2 for Fls.
	 */
	private long nvRAMDeviceId;
	private String romBlockDataAddress;
	/**
	 * Stays 0 until set. The tests expect 1 for a redundant block given a ROM default address.
	 */
	private int romBlockNum;
	private int nvmBlockPriority;
	private long nvmBlockLength;
	private boolean blockUseCRC;
	/**
	 * "NVM_CRC8", "NVM_CRC16" or "NVM_CRC32".
	 */
	private String nvmBlockCRCType;
	private boolean checkStaticBlockId;
	/**
	 * Stored unchecked, so a negative value can be held.
	 */
	private long nvMCryptoExtraInfoSize;
	/**
	 * The ASPath of the Ea or Fee block configuration container that the NvM block points at.
	 */
	private String nvmTargetReference;

	public BlockDescriptor(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getBlockManagementType() {
		return blockManagementType;
	}

	public void setBlockManagementType(String blockManagementType, MementoOperationHandler moh) {
		this.blockManagementType = blockManagementType;
	}

	public String getPrevManagementType() {
		return prevManagementType;
	}

	public void setPrevManagementType(String prevManagementType, MementoOperationHandler moh) {
		this.prevManagementType = prevManagementType;
	}

	public BlockType getTargetBlockType() {
		return targetBlockType;
	}

	public void setTargetBlockType(BlockType targetBlockType, MementoOperationHandler moh) {
		this.targetBlockType = targetBlockType;
	}

	public int getNvmNvBlockNum() {
		return nvmNvBlockNum;
	}

	public void setNvmNvBlockNum(int nvmNvBlockNum, MementoOperationHandler moh) {
		this.nvmNvBlockNum = nvmNvBlockNum;
	}

	public long getBlockBaseNumber() {
		return blockBaseNumber;
	}

	public void setBlockBaseNumber(long blockBaseNumber, MementoOperationHandler moh) {
		this.blockBaseNumber = blockBaseNumber;
	}

	public BlockConfiguration getStartingMappedBlockConfiguration() {
		return startingMappedBlockConfiguration;
	}

	public void setStartingMappedBlockConfiguration(BlockConfiguration startingMappedBlockConfiguration,
			MementoOperationHandler moh) {
		this.startingMappedBlockConfiguration = startingMappedBlockConfiguration;
	}

	public long getNvRamBlockIdentifier() {
		return nvRamBlockIdentifier;
	}

	/**
	 * Unlike the other setters, this one takes no handler.
	 */
	public void setNvRamBlockIdentifier(long nvRamBlockIdentifier) {
		this.nvRamBlockIdentifier = nvRamBlockIdentifier;
	}

	public long getNvRAMDeviceId() {
		return nvRAMDeviceId;
	}

	public void setNvRAMDeviceId(long nvRAMDeviceId, MementoOperationHandler moh) {
		this.nvRAMDeviceId = nvRAMDeviceId;
	}

	public String getRomBlockDataAddress() {
		return romBlockDataAddress;
	}

	public void setRomBlockDataAddress(String romBlockDataAddress, MementoOperationHandler moh) {
		this.romBlockDataAddress = romBlockDataAddress;
	}

	public int getRomBlockNum() {
		return romBlockNum;
	}

	public void setRomBlockNum(int romBlockNum, MementoOperationHandler moh) {
		this.romBlockNum = romBlockNum;
	}

	public int getNvmBlockPriority() {
		return nvmBlockPriority;
	}

	public void setNvmBlockPriority(int nvmBlockPriority, MementoOperationHandler moh) {
		this.nvmBlockPriority = nvmBlockPriority;
	}

	public long getNvmBlockLength() {
		return nvmBlockLength;
	}

	public void setNvmBlockLength(long nvmBlockLength, MementoOperationHandler moh) {
		this.nvmBlockLength = nvmBlockLength;
	}

	public boolean isBlockUseCRC() {
		return blockUseCRC;
	}

	public void setBlockUseCRC(boolean blockUseCRC, MementoOperationHandler moh) {
		this.blockUseCRC = blockUseCRC;
	}

	public String getNvmBlockCRCType() {
		return nvmBlockCRCType;
	}

	public void setNvmBlockCRCType(String nvmBlockCRCType, MementoOperationHandler moh) {
		this.nvmBlockCRCType = nvmBlockCRCType;
	}

	public boolean isCheckStaticBlockId() {
		return checkStaticBlockId;
	}

	public void setCheckStaticBlockId(boolean checkStaticBlockId, MementoOperationHandler moh) {
		this.checkStaticBlockId = checkStaticBlockId;
	}

	public long getNvMCryptoExtraInfoSize() {
		return nvMCryptoExtraInfoSize;
	}

	public void setNvMCryptoExtraInfoSize(long nvMCryptoExtraInfoSize, MementoOperationHandler moh) {
		this.nvMCryptoExtraInfoSize = nvMCryptoExtraInfoSize;
	}

	/**
	 * @param dctxt is the context in which the NvM target reference is looked up.
	 * @return the context under dctxt whose ASPath is the NvM target reference, or null when unset or absent.
	 */
	public DCtxt getNvmTargetReference(DCtxt dctxt) {
		// A null reference returns null before any search. Otherwise the search walks depth first
		// from dctxt, dctxt itself included, and returns the first context whose ASPath equals the
		// path.
		return DataModelHelpers.getContextByPath(dctxt, nvmTargetReference);
	}

	/**
	 * Only the string is kept. Nothing checks that the path names an existing container.
	 */
	public void setNvmTargetReference(String nvmTargetReference, MementoOperationHandler moh) {
		this.nvmTargetReference = nvmTargetReference;
	}
}
