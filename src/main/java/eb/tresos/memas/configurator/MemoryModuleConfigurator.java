package eb.tresos.memas.configurator;

import dreisoft.tresos.datamodel2.api.model.DCtxt;
import dreisoft.tresos.datamodel2.api.model.Ref;
import dreisoft.tresos.guidedconfig.api.gui.databinding.MementoOperationHandler;
import dreisoft.tresos.guidedconfig.api.memento.Memento;
import dreisoft.tresos.lib2.api.log.APIOperationStatus;

import eb.tresos.memas.datamodel.BlockConfiguration;
import eb.tresos.memas.datamodel.BlockDescriptor;
import eb.tresos.memas.datamodel.BlockType;
import eb.tresos.memas.datamodel.DataModelHelpers;
import eb.tresos.memas.datamodel.DataObject;
import eb.tresos.memas.errorhandling.MemAsValidator;
import eb.tresos.memas.memento.DataObjectMemento;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Singleton that assigns Ea and Fee block configurations and block numbers to NvM block
 * descriptors. Its fields live on INSTANCE and are shared by all callers. setLocation,
 * setFeeContexts and setEaContexts must be called before configureEaFeeModule, which reads them.
 */
public final class MemoryModuleConfigurator {

	private static final String EMPTY_STRING = "";
	private static final String EA_BLOCK_CONFIGURATION = "Ea_";
	private static final String FEE_BLOCK_CONFIGURATION = "Fee_";
	/**
	 * Appended by getUniqueName on each name clash and stripped again by removeSuffixesIfAny.
	 */
	private static final String EXTRA_SUFFIX = "_1";
	private static final String DATASET_SUFFIX = "_0";
	private static final String UNDER_SCORE = "_";
	private static final String REDUNDANT_SUFFIX = "_Red";
	private static final String EA_BLOCK = "EA_BLOCK";
	private static final String FEE_BLOCK = "FEE_BLOCK";
	private static final String EA_SLASH = "/Ea";
	private static final String FEE_SLASH = "/Fee";
	private static final String EA = "Ea";
	private static final String FEE = "Fee";
	/**
	 * Matches Fee as a whole path segment; FEE_SLASH is the looser fallback that also matches
	 * longer module names.
	 */
	private static final String FEE_WITH_DOUBLE_SLASH = "/Fee/";
	private static final String EA_WITH_DOUBLE_SLASH = "/Ea/";
	public static final MemoryModuleConfigurator INSTANCE = new MemoryModuleConfigurator();

	/**
	 * Maps "EEPROM_<blockNumber>" or "FLASH_<blockNumber>" to the name of the configuration
	 * holding that number; it is cleared at the start of every configureEaFeeModule run.
	 */
	private Map<String, String> m_blockConfigNameMap = new HashMap<>();
	/**
	 * Candidate location paths; a configuration's location is only ever picked from this set.
	 */
	private Set<String> locationList = new HashSet<>();
	private List<DCtxt> feeModuleContexts;
	private List<DCtxt> eaModuleContexts;

	private MemoryModuleConfigurator() {
		// implemented to hide the default public constructor
	}

	/**
	 * Registers a descriptor's existing start configuration, and its redundant or dataset
	 * companions, in the Ea or Fee map of its target type. When the configuration's type differs
	 * from the target, it moves to the other map. It gets a fresh number if its own is taken or
	 * invalid, or if the target map is still empty, and the descriptor's base number follows. The
	 * start part runs only once per descriptor, because mappedBlockDescriptors records the start
	 * mapping.
	 */
	private void setMappedBlockConfigurations(Map<Long, BlockConfiguration> mappedFeeBlockConfigurations,
			Map<Long, BlockConfiguration> mappedEaBlockConfigurations,
			Map<BlockDescriptor, BlockConfiguration> mappedBlockDescriptors,
			List<BlockConfiguration> availableBlockConfigurations, BlockDescriptor blockDescriptor,
			BlockConfiguration mappedBlockConfiguration, long nvmDataSelectionBits, MementoOperationHandler moh) {
		// Holds the number from before any renumbering below; companions are still looked up at
		// previousBlockNumber + offset in their old numbering.
		long previousBlockNumber = 0;
		if (null != mappedBlockConfiguration && !mappedBlockDescriptors.containsKey(blockDescriptor)) {
			previousBlockNumber = mappedBlockConfiguration.getBlockConfigurationBlockNumber();
			mappedBlockConfiguration.setReferencedBlockDescriptor(blockDescriptor.getName(), moh);
			if (!mappedBlockConfiguration.getBlockConfigurationType().equals(blockDescriptor.getTargetBlockType())) {
				if (BlockType.EA_BLOCK.equals(blockDescriptor.getTargetBlockType())) {
					// The entry under the configuration's current number is dropped, so no stale
					// key keeps it after renumbering.
					if (mappedEaBlockConfigurations.containsValue(mappedBlockConfiguration)) {
						mappedEaBlockConfigurations
								.remove(new Long(mappedBlockConfiguration.getBlockConfigurationBlockNumber()));
					}

					long blockNumber = mappedBlockConfiguration.getBlockConfigurationBlockNumber();
					APIOperationStatus status = MemAsValidator.validateBlockConfigurationBlockNumber(
							mappedBlockConfiguration, nvmDataSelectionBits, 0);
					if (mappedEaBlockConfigurations.isEmpty()
							|| mappedEaBlockConfigurations.containsKey(new Long(blockNumber)) || !status.isOk()) {
						blockNumber = getNextBlockNumber(mappedEaBlockConfigurations, nvmDataSelectionBits);
						mappedBlockConfiguration.setBlockConfigurationBlockNumber(blockNumber, moh);
						// Keeps the descriptor's base number consistent with the new start number,
						// e.g. 12 with 2 selection bits gives base 3.
						blockDescriptor.setBlockBaseNumber(blockNumber >> nvmDataSelectionBits, moh);
					}

					mappedEaBlockConfigurations.put(new Long(blockNumber), mappedBlockConfiguration);
				} else if (BlockType.FEE_BLOCK.equals(blockDescriptor.getTargetBlockType())) {
					if (mappedFeeBlockConfigurations.containsValue(mappedBlockConfiguration)) {
						mappedFeeBlockConfigurations
								.remove(new Long(mappedBlockConfiguration.getBlockConfigurationBlockNumber()));
					}

					long blockNumber = mappedBlockConfiguration.getBlockConfigurationBlockNumber();
					APIOperationStatus status = MemAsValidator.validateBlockConfigurationBlockNumber(
							mappedBlockConfiguration, nvmDataSelectionBits, 0);
					if (mappedFeeBlockConfigurations.isEmpty()
							|| mappedFeeBlockConfigurations.containsKey(new Long(blockNumber)) || !status.isOk()) {
						blockNumber = getNextBlockNumber(mappedFeeBlockConfigurations, nvmDataSelectionBits);
						mappedBlockConfiguration.setBlockConfigurationBlockNumber(blockNumber, moh);
						mappedBlockConfiguration.setBlockConfigurationNumberImporterInfo(8);
						blockDescriptor.setBlockBaseNumber(blockNumber >> nvmDataSelectionBits, moh);
					}

					mappedFeeBlockConfigurations.put(new Long(blockNumber), mappedBlockConfiguration);
				}

			} else {
				// Same type: the configuration keeps its number.
				if (BlockType.EA_BLOCK.equals(blockDescriptor.getTargetBlockType())) {
					mappedEaBlockConfigurations.put(new Long(mappedBlockConfiguration.getBlockConfigurationBlockNumber()),
							mappedBlockConfiguration);
				} else if (BlockType.FEE_BLOCK.equals(blockDescriptor.getTargetBlockType())) {
					mappedFeeBlockConfigurations.put(new Long(mappedBlockConfiguration.getBlockConfigurationBlockNumber()),
							mappedBlockConfiguration);
				}

			}

			// Recorded as the start mapping, so later passes and configureMemoryModules treat the
			// descriptor as mapped.
			blockDescriptor.setStartingMappedBlockConfiguration(mappedBlockConfiguration, moh);
			mappedBlockDescriptors.put(blockDescriptor, mappedBlockConfiguration);
		}

		// A redundant copy sits at start+1.
		if ("NVM_BLOCK_REDUNDANT".equals(blockDescriptor.getBlockManagementType())) {
			for (BlockConfiguration blockConfig : availableBlockConfigurations) {
				// The start configuration still has its old type here, because
				// setBlockConfigurationBlockType changes it later. Its companion is therefore
				// searched among configurations of that old type and renumbered to the new
				// start+1.
				if (!mappedBlockConfiguration.getBlockConfigurationType().equals(blockDescriptor.getTargetBlockType())) {
					if (previousBlockNumber + 1 == blockConfig.getBlockConfigurationBlockNumber()
							&& mappedBlockConfiguration.getBlockConfigurationType()
									.equals(blockConfig.getBlockConfigurationType())) {
						if (BlockType.EA_BLOCK.equals(blockDescriptor.getTargetBlockType())) {
							if (!mappedEaBlockConfigurations.containsValue(blockConfig)) {
								blockConfig
										.setBlockConfigurationBlockNumber(
												mappedBlockConfiguration.getBlockConfigurationBlockNumber() + 1, moh);
								blockConfig.setReferencedBlockDescriptor(blockDescriptor.getName(), moh);

								mappedEaBlockConfigurations.put(
										new Long(mappedBlockConfiguration.getBlockConfigurationBlockNumber() + 1),
										blockConfig);
								// Only the first unclaimed match is taken.
								break;
							}
						} else if (BlockType.FEE_BLOCK.equals(blockDescriptor.getTargetBlockType())) {
							if (!mappedFeeBlockConfigurations.containsValue(blockConfig)) {
								blockConfig
										.setBlockConfigurationBlockNumber(
												mappedBlockConfiguration.getBlockConfigurationBlockNumber() + 1, moh);
								blockConfig.setBlockConfigurationNumberImporterInfo(8);
								blockConfig.setReferencedBlockDescriptor(blockDescriptor.getName(), moh);

								mappedFeeBlockConfigurations.put(
										new Long(mappedBlockConfiguration.getBlockConfigurationBlockNumber() + 1),
										blockConfig);
								break;
							}
						}

					}

				} else {
					// configuration is in storage and starting block is mapped
					if (blockDescriptor.getTargetBlockType().equals(blockConfig.getBlockConfigurationType())) {
						// Same type: only a configuration at the old number + 1 that already
						// references this descriptor by name counts as its copy.
						if (previousBlockNumber + 1 == blockConfig.getBlockConfigurationBlockNumber()
								&& blockDescriptor.getName().equals(blockConfig.getReferencedBlockDescriptor())) {

							// add the redundant block as a mapped block
							if (!mappedBlockDescriptors.containsValue(blockConfig)) {
								blockConfig.setReferencedBlockDescriptor(blockDescriptor.getName(), moh);
								// if previous includes block as entry then we should remove it
								if (mappedFeeBlockConfigurations.containsValue(blockConfig)) {
									mappedFeeBlockConfigurations.remove(new Long(previousBlockNumber + 1));
								}
								if (BlockType.EA_BLOCK.equals(blockDescriptor.getTargetBlockType())) {
									mappedEaBlockConfigurations.put(new Long(previousBlockNumber + 1), blockConfig);
								} else if (BlockType.FEE_BLOCK.equals(blockDescriptor.getTargetBlockType())) {
									mappedFeeBlockConfigurations.put(new Long(previousBlockNumber + 1), blockConfig);
								}
								break;
							}
						}
					}
				}
			}
		} else if ("NVM_BLOCK_DATASET".equals(blockDescriptor.getBlockManagementType())) {
			// Dataset copies sit at offsets 1 to NvBlockNum-1 from the start, and each offset
			// takes the first unclaimed match.
			for (int nIndex = 1; nIndex < blockDescriptor.getNvmNvBlockNum(); nIndex++) {
				for (BlockConfiguration blockConfig : availableBlockConfigurations) {
					if (!mappedBlockConfiguration.getBlockConfigurationType()
							.equals(blockDescriptor.getTargetBlockType())) {
						if ((previousBlockNumber + nIndex == blockConfig.getBlockConfigurationBlockNumber()
								&& mappedBlockConfiguration.getBlockConfigurationType()
										.equals(blockConfig.getBlockConfigurationType()))) {
							if (BlockType.EA_BLOCK.equals(blockDescriptor.getTargetBlockType())) {
								if (!mappedEaBlockConfigurations.containsValue(blockConfig)) {

									blockConfig.setBlockConfigurationBlockNumber(
											mappedBlockConfiguration.getBlockConfigurationBlockNumber() + nIndex, moh);
									blockConfig.setReferencedBlockDescriptor(blockDescriptor.getName(), moh);

									mappedEaBlockConfigurations.put(
											new Long(mappedBlockConfiguration.getBlockConfigurationBlockNumber() + nIndex),
											blockConfig);
									break;
								}
							} else if (BlockType.FEE_BLOCK.equals(blockDescriptor.getTargetBlockType())) {
								if (!mappedFeeBlockConfigurations.containsValue(blockConfig)) {
									blockConfig.setBlockConfigurationBlockNumber(
											mappedBlockConfiguration.getBlockConfigurationBlockNumber() + nIndex, moh);
									blockConfig
											.setBlockConfigurationNumberImporterInfo(8);
									blockConfig.setReferencedBlockDescriptor(blockDescriptor.getName(), moh);

									mappedFeeBlockConfigurations.put(
											new Long(mappedBlockConfiguration.getBlockConfigurationBlockNumber() + nIndex),
											blockConfig);
									break;
								}
							}
						}
					} else {
						if (blockDescriptor.getTargetBlockType().equals(blockConfig.getBlockConfigurationType())) {
							if (previousBlockNumber + nIndex == blockConfig.getBlockConfigurationBlockNumber()
									&& blockDescriptor.getName().equals(blockConfig.getReferencedBlockDescriptor())) {

								// add the dataset block as a mapped block
								if (!mappedBlockDescriptors.containsValue(blockConfig)) {
									blockConfig.setReferencedBlockDescriptor(blockDescriptor.getName(), moh);

									// if previous includes datablock as entry then we should remove it
									if (mappedFeeBlockConfigurations.containsValue(blockConfig)) {
										mappedFeeBlockConfigurations.remove(new Long(previousBlockNumber + nIndex));
									}
									if (BlockType.EA_BLOCK.equals(blockDescriptor.getTargetBlockType())) {
										mappedEaBlockConfigurations.put(new Long(previousBlockNumber + nIndex), blockConfig);
									} else if (BlockType.FEE_BLOCK.equals(blockDescriptor.getTargetBlockType())) {
										mappedFeeBlockConfigurations.put(new Long(previousBlockNumber + nIndex), blockConfig);
									}
									break;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Renumbers a descriptor's start configuration in three cases: its number is not unique or
	 * fails validation; its base number is above 1 while the descriptor's base is still 1; or its
	 * base is above the descriptor's base and was not edited by hand. Companions move with it and
	 * keep their offsets. Otherwise the descriptor's base is taken from the configuration.
	 */
	private void setNewBlockNumberInMappedBlockConfigurations(Map<Long, BlockConfiguration> mappedBlockConfigurations,
			Map<BlockDescriptor, BlockConfiguration> mappedBlockDescriptors,
			List<BlockConfiguration> availableBlockConfigurations, BlockDescriptor blockDescriptor,
			long nvmDataSelectionBits, MementoOperationHandler moh) {
		BlockConfiguration smBlockConfiguration = blockDescriptor.getStartingMappedBlockConfiguration();
		if (null != smBlockConfiguration) {
			BlockType targetBlockType = blockDescriptor.getTargetBlockType();
			// Key prefix for m_blockConfigNameMap; it stays empty for any other target type.
			String blockType = EMPTY_STRING;
			if (targetBlockType.equals(BlockType.EA_BLOCK)) {
				blockType = "EEPROM";
			} else if (targetBlockType.equals(BlockType.FEE_BLOCK)) {
				blockType = "FLASH";
			}

			long smbBlockNumber = smBlockConfiguration.getBlockConfigurationBlockNumber();
			long nextBlockNumber = 0;
			// Uniqueness is checked against the configurations under the memento's grandparent;
			// the number check runs only when that passes.
			APIOperationStatus status = MemAsValidator.validateBlockConfigurationBlockNumberIsUnique(smbBlockNumber,
					smBlockConfiguration.getMemento().getParent().getParent(), smBlockConfiguration.getName());
			if (status.isOk()) {
				status = MemAsValidator.validateBlockConfigurationBlockNumber(smBlockConfiguration, nvmDataSelectionBits,
						0);
			}

			// E.g. number 13 with 2 selection bits gives base 3.
			long smbBlockBaseNumber = smbBlockNumber >> nvmDataSelectionBits;

			if (!status.isOk() || (smbBlockBaseNumber > 1 && blockDescriptor.getBlockBaseNumber() == 1)
					|| (smbBlockBaseNumber > blockDescriptor.getBlockBaseNumber()
							&& !smBlockConfiguration.isBlockNumberManuallyEdited())) {

				nextBlockNumber = getNextBlockNumber(mappedBlockConfigurations, nvmDataSelectionBits);
				if (nextBlockNumber > 0) {
					// The old "<type>_<number>" key is dropped, so the name map does not list the
					// configuration under both numbers.
					if (m_blockConfigNameMap.containsKey(blockType + UNDER_SCORE + new Long(smbBlockNumber))) {
						m_blockConfigNameMap.remove(blockType + UNDER_SCORE + new Long(smbBlockNumber));
					}

					smBlockConfiguration.setBlockConfigurationBlockNumber(nextBlockNumber, moh);
					smBlockConfiguration.setBlockConfigurationNumberImporterInfo(8);
					mappedBlockConfigurations.remove(new Long(smbBlockNumber), smBlockConfiguration);
					mappedBlockConfigurations.put(new Long(nextBlockNumber), smBlockConfiguration);
					m_blockConfigNameMap.put(
							blockType + "_" + new Long(smBlockConfiguration.getBlockConfigurationBlockNumber()),
							mappedBlockConfigurations
									.get(new Long(smBlockConfiguration.getBlockConfigurationBlockNumber())).getName());

					blockDescriptor.setBlockBaseNumber(nextBlockNumber >> nvmDataSelectionBits, moh);

					if ("NVM_BLOCK_REDUNDANT".equals(blockDescriptor.getBlockManagementType())) {
						// The redundant copy is found under the old start number + 1 and moved to
						// the new number + 1, unless it is another descriptor's start
						// configuration.
						BlockConfiguration blockConfig = mappedBlockConfigurations.get(new Long(smbBlockNumber + 1));

						if (null != blockConfig && smbBlockNumber + 1 == blockConfig.getBlockConfigurationBlockNumber()) {
							// replace the block configuration
							if (!mappedBlockDescriptors.containsValue(blockConfig)) {
								blockConfig.setReferencedBlockDescriptor(blockDescriptor.getName(), moh);

								// if previous includes blockconfig as entry then we should remove it
								if (mappedBlockConfigurations.containsValue(blockConfig)) {
									mappedBlockConfigurations.remove(new Long(smbBlockNumber + 1));
								}

								blockConfig.setBlockConfigurationBlockNumber(nextBlockNumber + 1, moh);
								blockConfig.setBlockConfigurationNumberImporterInfo(8);
								mappedBlockConfigurations.put(new Long(nextBlockNumber + 1), blockConfig);
							}
						}
					} else if ("NVM_BLOCK_DATASET".equals(blockDescriptor.getBlockManagementType())) {
						// The same applies to each dataset copy at old start + n, which moves to
						// new start + n.
						for (int nIndex = 1; nIndex < blockDescriptor.getNvmNvBlockNum(); nIndex++) {
							BlockConfiguration blockConfig = mappedBlockConfigurations.get(new Long(smbBlockNumber + nIndex));

							if (null != blockConfig
									&& smbBlockNumber + nIndex == blockConfig.getBlockConfigurationBlockNumber()) {

								// replace the block configuration
								if (!mappedBlockDescriptors.containsValue(blockConfig)) {

									blockConfig.setReferencedBlockDescriptor(blockDescriptor.getName(), moh);

									// if previous includes datablock as entry then we should remove it
									if (mappedBlockConfigurations.containsValue(blockConfig)) {
										mappedBlockConfigurations.remove(new Long(smbBlockNumber + nIndex));
									}

									blockConfig.setBlockConfigurationBlockNumber(nextBlockNumber + nIndex, moh);
									blockConfig.setBlockConfigurationNumberImporterInfo(8);
									mappedBlockConfigurations.put(new Long(nextBlockNumber + nIndex), blockConfig);
								}

							}
						}
					}
				}
			} else {
				// A valid number is kept, and the descriptor's base follows the configuration.
				blockDescriptor.setBlockBaseNumber(smbBlockBaseNumber, moh);
			}
		}
	}

	/**
	 * get the grandparent context of the NvM target reference of the block descriptor.
	 * 
	 * @param blockDescriptor is the block descriptor upon which memory types are set.
	 * @param dctxt is the context used to resolve the target reference.
	 * @return the grandparent context of the target reference, or null if it cannot be resolved.
	 */
	private DCtxt getTargetReferenceParent(BlockDescriptor blockDescriptor, DCtxt dctxt) {
		DCtxt nvmTargetReference = blockDescriptor.getNvmTargetReference(dctxt);
		DCtxt dcTxt = null;
		if (nvmTargetReference != null) {
			DCtxt parent = nvmTargetReference.getParent();
			if (parent != null) {
				dcTxt = parent.getParent();
			}
		}

		return dcTxt;
	}

	/**
	 * get the device index from the context if its path contains the given device index name.
	 *
	 * @param currentDeviceIndex is the name of the device index to look for in the path.
	 * @param currentDCtxt is the context to be checked.
	 * @param deviceIndex is the value returned if the path does not match.
	 * @return deviceIndex the value of the context or the given device index.
	 */
	private long getDeviceIndexForBlockDescriptor(String currentDeviceIndex, DCtxt currentDCtxt, long deviceIndex) {
		if (currentDCtxt.getPath().contains(currentDeviceIndex)) {
			deviceIndex = currentDCtxt.var.getInt();
		}
		return deviceIndex;
	}

	private void setDeviceIndexForBlockDescriptor(long deviceIndex, BlockDescriptor blockDescriptor,
			MementoOperationHandler moh) {
		// -1 means no index was found; it is stored as device 0.
		if (deviceIndex != -1) {
			blockDescriptor.setNvRAMDeviceId(deviceIndex, moh);
		} else {
			blockDescriptor.setNvRAMDeviceId(0, moh);
		}
	}

	/**
	 * Configures the Ea and Fee block configurations for the given block descriptors.
	 *
	 * @param availableBlockDescriptors is the incoming available block descriptors.
	 * @param availableBlockConfigurations is the available block configurations in the addend storage.
	 * @param nvmDataSelectionBits is the data selection block.
	 * @param rootMemento is the root of the mementos.
	 * @param eepGeneralContexts is the eeppathlist.
	 * @param flsGeneralContexts is the flspathlist.
	 * @param nvmJobPrioritization is the user provided input if the nvm job prioritization is False or true.
	 */
	public void configureEaFeeModule(List<BlockDescriptor> availableBlockDescriptors,
			List<BlockConfiguration> availableBlockConfigurations, long nvmDataSelectionBits, Memento rootMemento,
			List<DCtxt> eepGeneralContexts, List<DCtxt> flsGeneralContexts, boolean nvmJobPrioritization,
			DCtxt dctxt, MementoOperationHandler moh) {
		Map<Long, BlockConfiguration> mappedEaBlockConfigurations = new HashMap<>();
		Map<Long, BlockConfiguration> mappedFeeBlockConfigurations = new HashMap<>();
		List<BlockConfiguration> nonMappedBlockConfigurations = new ArrayList<>();
		Map<BlockDescriptor, BlockConfiguration> mappedBlockDescriptors = new HashMap<>();
		// The name map is instance state on the singleton, so entries from a previous run would
		// otherwise reach getNewBlockConfigName.
		if (m_blockConfigNameMap.size() > 0) {
			m_blockConfigNameMap.clear();
		}
		// The reordered list replaces the input, and every later loop walks it.
		availableBlockDescriptors = initializeAvailableBlockDescriptorsToFitUsersConfiguration(
				availableBlockDescriptors, moh);

		// Copy counts follow the management type: native 1, redundant 2, dataset at least 2 (a
		// larger configured count is kept).
		for (BlockDescriptor blockDescriptor : availableBlockDescriptors) {
			if (blockDescriptor.getBlockManagementType().equals("NVM_BLOCK_NATIVE")) {
				blockDescriptor.setNvmNvBlockNum(1, moh);
			} else if (blockDescriptor.getBlockManagementType().equals("NVM_BLOCK_REDUNDANT")) {
				blockDescriptor.setNvmNvBlockNum(2, moh);
			} else if (blockDescriptor.getBlockManagementType().equals("NVM_BLOCK_DATASET")
					&& blockDescriptor.getNvmNvBlockNum() < 2) {
				blockDescriptor.setNvmNvBlockNum(2, moh);
			}

			String romDataAddress = blockDescriptor.getRomBlockDataAddress();
			String managementType = blockDescriptor.getBlockManagementType();
			// The ROM block count is 1 when a ROM address is given and 0 when it is null or empty.
			// A dataset keeps its own count when an address is given.
			if (null != romDataAddress && !romDataAddress.equals(EMPTY_STRING)) {
				if (!managementType.equals("NVM_BLOCK_DATASET")) {
					blockDescriptor.setRomBlockNum(1, moh);
				}
			} else {
				blockDescriptor.setRomBlockNum(0, moh);
			}

			// First pass: descriptors whose start configuration already has the target type
			// register their numbers first. The second pass can then renumber type-changed
			// configurations around them without a collision.
			if (blockDescriptor.getNvmTargetReference(dctxt) != null) {
				BlockConfiguration mappedBlockConfiguration = blockDescriptor.getStartingMappedBlockConfiguration();
				if (null != mappedBlockConfiguration && blockDescriptor.getTargetBlockType()
						.equals(mappedBlockConfiguration.getBlockConfigurationType())) {
					setMappedBlockConfigurations(mappedFeeBlockConfigurations, mappedEaBlockConfigurations,
							mappedBlockDescriptors, availableBlockConfigurations, blockDescriptor,
							mappedBlockConfiguration, nvmDataSelectionBits, moh);
				}
			}
		}

		// Second pass: configurations whose type must change are moved into the other map. Then
		// every mapped start configuration is checked for a valid, unique number.
		for (BlockDescriptor blockDescriptor : availableBlockDescriptors) {
			if (blockDescriptor.getNvmTargetReference(dctxt) != null) {
				BlockConfiguration mappedBlockConfiguration = blockDescriptor.getStartingMappedBlockConfiguration();
				if (null != mappedBlockConfiguration && !blockDescriptor.getTargetBlockType()
						.equals(mappedBlockConfiguration.getBlockConfigurationType())) {
					setMappedBlockConfigurations(mappedFeeBlockConfigurations, mappedEaBlockConfigurations,
							mappedBlockDescriptors, availableBlockConfigurations, blockDescriptor,
							mappedBlockConfiguration, nvmDataSelectionBits, moh);
				}

				// The block number of the starting block copy of the mapped block descriptor has changed
				if (BlockType.EA_BLOCK.equals(blockDescriptor.getTargetBlockType())) {
					setNewBlockNumberInMappedBlockConfigurations(mappedEaBlockConfigurations, mappedBlockDescriptors,
							availableBlockConfigurations, blockDescriptor, nvmDataSelectionBits, moh);
				} else if (BlockType.FEE_BLOCK.equals(blockDescriptor.getTargetBlockType())) {
					setNewBlockNumberInMappedBlockConfigurations(mappedFeeBlockConfigurations, mappedBlockDescriptors,
							availableBlockConfigurations, blockDescriptor, nvmDataSelectionBits, moh);
				}

				if (null != blockDescriptor.getStartingMappedBlockConfiguration()) {
					BlockType targetBlockType = blockDescriptor.getTargetBlockType();
					String blockType = EMPTY_STRING;
					if (targetBlockType.equals(BlockType.EA_BLOCK)) {
						blockType = "EEPROM";
					} else if (targetBlockType.equals(BlockType.FEE_BLOCK)) {
						blockType = "FLASH";
					}

					if (targetBlockType.equals(BlockType.EA_BLOCK) && true == mappedEaBlockConfigurations.containsKey(new Long(
							blockDescriptor.getStartingMappedBlockConfiguration().getBlockConfigurationBlockNumber()))) {
						m_blockConfigNameMap.put(blockType + UNDER_SCORE + new Long(blockDescriptor
								.getStartingMappedBlockConfiguration().getBlockConfigurationBlockNumber()),
								mappedEaBlockConfigurations
										.get(new Long(blockDescriptor.getStartingMappedBlockConfiguration()
												.getBlockConfigurationBlockNumber()))
										.getName());
					} else if (targetBlockType.equals(BlockType.FEE_BLOCK) && true == mappedFeeBlockConfigurations.containsKey(new Long(
							blockDescriptor.getStartingMappedBlockConfiguration().getBlockConfigurationBlockNumber()))) {
						m_blockConfigNameMap.put(blockType + UNDER_SCORE + new Long(blockDescriptor
								.getStartingMappedBlockConfiguration().getBlockConfigurationBlockNumber()),
								mappedFeeBlockConfigurations
										.get(new Long(blockDescriptor.getStartingMappedBlockConfiguration()
												.getBlockConfigurationBlockNumber()))
										.getName());
					}
				}

			}
		}

		// Configurations claimed by neither map become reuse candidates for createNewMapping.
		// Whatever is still unclaimed after configureMemoryModules is deleted. Claimed ones get
		// their write-cycle count forced into 0..4294967295 (the unsigned 32-bit range), falling
		// back to 10000.
		for (BlockConfiguration blockConfiguration : availableBlockConfigurations) {
			if (false == mappedEaBlockConfigurations.containsValue(blockConfiguration)
					&& false == mappedFeeBlockConfigurations.containsValue(blockConfiguration)) {
				nonMappedBlockConfigurations.add(blockConfiguration);
			} else {
				if (blockConfiguration.getBlockConfigurationNoOfWriteCycles() < 0
						|| (blockConfiguration.getBlockConfigurationNoOfWriteCycles() > 4294967295L)) {
					blockConfiguration.setBlockConfigurationNoOfWriteCycles(10000, moh);
					blockConfiguration.setBlockConfigurationNoOfWriteCyclesImporterInfo(8);
				}
			}
		}

		// Allocates the start and companion configurations for every descriptor. The per-block
		// settings below expect the companions at start+1 to start+n-1.
		configureMemoryModules(availableBlockDescriptors, mappedEaBlockConfigurations, mappedFeeBlockConfigurations,
				nonMappedBlockConfigurations, mappedBlockDescriptors, nvmDataSelectionBits, rootMemento, moh);

		for (BlockDescriptor blockDescriptor : availableBlockDescriptors) {
			BlockConfiguration startingMappedBlockConfiguration = blockDescriptor.getStartingMappedBlockConfiguration();
			if (startingMappedBlockConfiguration != null) {
				DCtxt deviceIndexContext = startingMappedBlockConfiguration.getDeviceIndexContext(dctxt);
				if (BlockType.EA_BLOCK.equals(blockDescriptor.getTargetBlockType())) {// ea eep
					setBlockConfigurationBlockLength(mappedEaBlockConfigurations, blockDescriptor, moh);
					setBlockConfigurationImmediateData(mappedEaBlockConfigurations, blockDescriptor, nvmJobPrioritization,
							moh);
					if (null != eepGeneralContexts) {
						setBlockConfigurationDeviceIndexContext(eepGeneralContexts, mappedEaBlockConfigurations,
								blockDescriptor, moh);
					}

					// The deviceIndexPath is sent so that the current device index number can be picked.
					if (deviceIndexContext != null) {
						long deviceIndex = -1;
						DCtxt targetReferenceParent = getTargetReferenceParent(blockDescriptor, dctxt);
						String location = startingMappedBlockConfiguration.getLocation();
						// An Ea configuration that still carries a Fee location is moved to an Ea
						// location before the location is used to find the module.
						if (location != null && location.contains(FEE)) {
							searchAndSetLocation(startingMappedBlockConfiguration, EA_WITH_DOUBLE_SLASH, EA_SLASH, moh,
									null);
							location = startingMappedBlockConfiguration.getLocation();
						}
						// Without a resolvable NvM target reference, the Ea module whose ASPath
						// equals the location is used; if several match, the last one wins. If none
						// matches, no Eep module is referred, and the first EepGeneral container among
						// the Ea module contexts is used.
						if (targetReferenceParent == null) {
							for (DCtxt dCtxt : eaModuleContexts) {
								String eaModuleName = dCtxt.getPathWithoutType("ASPath");
								if (eaModuleName.equals(location)) {
									targetReferenceParent = dCtxt;
								}
							}
						}
						List<DCtxt> dcTxtContainers = targetReferenceParent == null ? new ArrayList<>()
								: targetReferenceParent.getChildren();
						// The Ea module contexts are searched too, so the general container can be
						// found outside the target's own children.
						Optional.ofNullable(eaModuleContexts).ifPresent(dcTxtContainers::addAll);
						// get the eep module referred by the ea block configuration.

						String referredEepModule = targetReferenceParent == null ? EMPTY_STRING
								: getReferredFlsOrEaModule(targetReferenceParent, "EaBlockConfiguration", "EaDeviceIndex");

						// find the general container of the referred eep module.
						DCtxt correctEepGeneral = null;
						// The first container whose path names the referred Eep module and
						// contains EepGeneral is used.
						for (DCtxt eepContainer : dcTxtContainers) {
							if (eepContainer.getPath().contains(referredEepModule)) {
								if (eepContainer.getPath().contains("EepGeneral")) {
									correctEepGeneral = eepContainer;
									break;
								}
							}
						}
						// No matching container or index yields 0, which becomes the descriptor's
						// NvRAM device id.
						deviceIndex = getDeviceIndex(correctEepGeneral, deviceIndex, "EepDriverIndex");
						setDeviceIndexForBlockDescriptor(deviceIndex, blockDescriptor, moh);
					}

					setBlockConfigurationBlockType(mappedEaBlockConfigurations, blockDescriptor, moh);
				} else if (BlockType.FEE_BLOCK.equals(blockDescriptor.getTargetBlockType())) {// fee fls
					setBlockConfigurationBlockLength(mappedFeeBlockConfigurations, blockDescriptor, moh);
					setBlockConfigurationImmediateData(mappedFeeBlockConfigurations, blockDescriptor,
							nvmJobPrioritization, moh);
					if (null != flsGeneralContexts) {
						setBlockConfigurationDeviceIndexContext(flsGeneralContexts, mappedFeeBlockConfigurations,
								blockDescriptor, moh);
					}

					// The deviceIndexPath is sent so that the current device index number can be picked.
					if (deviceIndexContext != null) {
						long deviceIndex = -1;
						DCtxt targetReferenceParent = getTargetReferenceParent(blockDescriptor, dctxt);
						String location = startingMappedBlockConfiguration.getLocation();
						// Same steps as the Ea branch, with Fee locations, Fee module contexts and
						// FlsGeneral containers.
						if (location != null && location.contains(EA)) {
							searchAndSetLocation(startingMappedBlockConfiguration, FEE_WITH_DOUBLE_SLASH, FEE_SLASH, moh,
									null);
							location = startingMappedBlockConfiguration.getLocation();
						}
						if (targetReferenceParent == null) {
							for (DCtxt dCtxt : feeModuleContexts) {
								String name = dCtxt.getPathWithoutType("ASPath");
								if (name.equals(location)) {
									targetReferenceParent = dCtxt;
								}
							}
						}
						List<DCtxt> dcTxtContainers = targetReferenceParent == null ? new ArrayList<>()
								: targetReferenceParent.getChildren();
						Optional.ofNullable(feeModuleContexts).ifPresent(dcTxtContainers::addAll);
						// get the fls module referred by the fee block configuration.

						String referredFlsModule = targetReferenceParent == null ? EMPTY_STRING
								: getReferredFlsOrEaModule(targetReferenceParent, "FeeBlockConfiguration", "FeeDeviceIndex");
						// find the general container of the referred fls module.
						DCtxt correctFlsGeneral = null;
						for (DCtxt flsContainer : dcTxtContainers) {
							if (flsContainer.getPath().contains(referredFlsModule)) {
								if (flsContainer.getPath().contains("FlsGeneral")) {
									correctFlsGeneral = flsContainer;
									break;
								}
							}
						}
						deviceIndex = getDeviceIndex(correctFlsGeneral, deviceIndex, "FlsDriverIndex");
						setDeviceIndexForBlockDescriptor(deviceIndex, blockDescriptor, moh);
					}
					setBlockConfigurationBlockType(mappedFeeBlockConfigurations, blockDescriptor, moh);
				}
			}

			// Updated only after naming. The naming code compares the current and previous
			// management type to decide whether to rename, so updating earlier would suppress the
			// rename.
			if (!blockDescriptor.getBlockManagementType().equals(blockDescriptor.getPrevManagementType())) {
				blockDescriptor.setPrevManagementType(blockDescriptor.getBlockManagementType(), moh);
			}
		}

		// Set the proper location for each module after module changing type
		setLocationAfterModuleChangingType(availableBlockConfigurations, moh, mappedEaBlockConfigurations);
	}

	// Reads the driver index from the matching child of the general container; -1 falls back to 0.
	private long getDeviceIndex(DCtxt dcTxt, long deviceIndex, String driverIndexName) {
		if (dcTxt != null) {
			List<DCtxt> dcTxtContainers = dcTxt.getChildren();
			for (DCtxt mainContainer : dcTxtContainers) {
				// A child matches when its name merely contains the index name. A -1 value does
				// not stop the search, so a later match can still supply the index.
				if (mainContainer.getName().contains(driverIndexName)) {
					deviceIndex = mainContainer.var.getInt();
					if (deviceIndex != -1) {
						break;
					}
				}
			}
		}
		if (deviceIndex == -1) {
			deviceIndex = 0;
		}
		return deviceIndex;
	}

	/**
	 * get the eep or fls module referred by the device index of the fee or ea block configuration.
	 *
	 * @param dcTxt is the parent depending upon the current block configuration type.
	 * @param blockConfig is String of target path depending upon fee or ea.
	 * @param deviceIndex is the name of the device index reference.
	 *
	 * @return the name of the referred eep or fls module, or an empty string if none is found.
	 */
	private String getReferredFlsOrEaModule(DCtxt dcTxt, String blockConfig, String deviceIndex) {
		List<DCtxt> dcTxtContainers = dcTxt.getChildren();
		for (DCtxt mainContainer : dcTxtContainers) {
			if (mainContainer.getPath().contains(blockConfig)) {
				List<DCtxt> blockConfigurationChildren = mainContainer.getChildren();
				// Only the first child of the block configuration container is searched for the
				// device index reference.
				List<DCtxt> children = blockConfigurationChildren.get(0).getChildren();
				for (DCtxt fltContainer : children) {
					Ref ref = fltContainer.ref;
					if (fltContainer.getPath().contains(deviceIndex)) {
						if (ref != null && ref.getValue() != null && !ref.getValue().isEmpty()) {
							// Returns the second segment of the reference path:
							// "/Eep_A/EepGeneral" splits into "", "Eep_A" and "EepGeneral", giving
							// "Eep_A".
							return ref.getValue().split("/")[1];
						}
					}
				}
			}
		}
		return "";
	}

	/**
	 * initializeAvailableBlockDescriptorsToFitUsersConfiguration
	 * 
	 * @param blockDescriptors is the incoming block descriptors list.
	 * @return blockDescriptors is the new updated block descriptors list.
	 */
	private List<BlockDescriptor> initializeAvailableBlockDescriptorsToFitUsersConfiguration(
			List<BlockDescriptor> blockDescriptors, MementoOperationHandler moh) {

		long UNDEFINED_MEMENTO_LONG_VALUE = -1;
		// -1 marks a descriptor without an identifier. Descriptors that share an identifier
		// collapse to the first one here; only the highest key is used afterwards.
		TreeMap<Long, BlockDescriptor> orderedBlockDescriptorMap = blockDescriptors.stream().filter(
				blockDescriptor -> blockDescriptor.getNvRamBlockIdentifier() != UNDEFINED_MEMENTO_LONG_VALUE).collect(
						Collectors.toMap(BlockDescriptor::getNvRamBlockIdentifier, Function.identity(),
								(t, u) -> t, TreeMap::new));

		// New identifiers continue after the highest existing one. With 3 and 7 present, the new
		// descriptors get 8, 9, and so on; with none present, they start at 1.
		long lastKey = orderedBlockDescriptorMap.isEmpty() ? 0 : orderedBlockDescriptorMap.lastKey();
		List<BlockDescriptor> newlyAddedBlockDescriptors = blockDescriptors.stream().filter(
				blockDescriptor -> blockDescriptor.getNvRamBlockIdentifier() == UNDEFINED_MEMENTO_LONG_VALUE)
				.collect(Collectors.toList());
		List<BlockDescriptor> configuredBlocks = blockDescriptors.stream().filter(
				blockDescriptor -> blockDescriptor.getNvRamBlockIdentifier() != UNDEFINED_MEMENTO_LONG_VALUE)
				.collect(Collectors.toList());
		for (BlockDescriptor blockDescriptor : newlyAddedBlockDescriptors) {
			blockDescriptor.setNvRamBlockIdentifier(++lastKey);
		}

		// Descriptors that already had an identifier come first, in their input order, followed by
		// the newly numbered ones. So they are configured, and given free block numbers, before
		// the new ones.
		return Stream.concat(configuredBlocks.stream(), newlyAddedBlockDescriptors.stream())
				.collect(Collectors.toList());
	}

	/**
	 * set the location of each modified block configuration according to its ea or fee type.
	 *
	 * @param availableBlockConfigurations is the available block configurations in the addend storage.
	 * @param mappedEaBlockConfigurations is the allocation of fee and ea block configurations.
	 */
	private void setLocationAfterModuleChangingType(List<BlockConfiguration> availableBlockConfigurations,
			MementoOperationHandler moh, Map<Long, BlockConfiguration> mappedEaBlockConfigurations) {
		for (BlockConfiguration blockConfiguration : availableBlockConfigurations) {
			String blockConfigurationType = blockConfiguration.getBlockConfigurationType().toString();
			String location = blockConfiguration.getLocation();
			// Only configurations flagged by setBlockConfigurationBlockType or createNewMapping
			// are moved; the others keep their location.
			if (blockConfiguration.isModuleModified()) {
				if (EA_BLOCK.equals(blockConfigurationType)) {
					searchAndSetLocation(blockConfiguration, EA_WITH_DOUBLE_SLASH, EA_SLASH, moh, location);
				}

				if (FEE_BLOCK.equals(blockConfigurationType)) {
					searchAndSetLocation(blockConfiguration, FEE_WITH_DOUBLE_SLASH, FEE_SLASH, moh, location);
				}

			}
		}

	}

	/**
	 * set the location of the block configuration, keeping the given location if it is known for the module.
	 *
	 * @param blockConfiguration is the block configurations.
	 * @param firstModule is the location of ea or fee.
	 * @param secondModule is the ASPath of ea or fee.
	 * @param moh is memento operation handler.
	 * @param location is the old location before the module chaging type.
	 */

	private void searchAndSetLocation(BlockConfiguration blockConfiguration, String firstModule, String secondModule,
			MementoOperationHandler moh, String location) {
		for (String searchedLocation : locationList) {
			// For "/Ea/" this yields "/Ea": from the first slash up to, but not including, the
			// last.
			String parsedFirstModule = firstModule.substring(firstModule.indexOf("/"), firstModule.lastIndexOf("/"));
			// The current location is kept when it is one of the known locations and lies under
			// the module.
			if (searchedLocation.equals(location) && searchedLocation.contains(parsedFirstModule)) {
				blockConfiguration.setLocation(location, moh);
				return;
			}
		}

		// Otherwise a known location under the whole segment is preferred, then one that merely
		// contains the looser path. With several candidates, the HashSet's iteration order
		// decides.
		List<String> candidateLocations = locationList.stream().filter(path -> path.contains(firstModule))
				.collect(Collectors.toList());

		if (candidateLocations.isEmpty()) {
			candidateLocations = locationList.stream().filter(path -> path.contains(secondModule)).collect(Collectors.toList());
		}

		blockConfiguration.setLocation(candidateLocations.get(0), moh);

	}

	/**
	 * returns the block number
	 *
	 * @param mappedBlockConfigurations
	 *            is the map of block number and block configuration references
	 */
	private long getNextBlockNumber(Map<Long, BlockConfiguration> mappedBlockConfigurations, long nvmDataSelectionBits) {
		// Returns the smallest multiple of 2^nvmDataSelectionBits, from one step upward, that is
		// not yet a key. With 2 bits and 4 and 8 taken, the candidates are 4, 8, 12, so 12 is
		// returned. 0 is never a candidate, and the low bits stay clear so that offsets +1 to +n
		// can hold redundant or dataset copies.
		long newBlockNumber = 0;
		int i = 1;
		while (true) {
			// The block base number is the inverse shift of this value, e.g. 12 >> 2 = 3.
			newBlockNumber = i << nvmDataSelectionBits;
			if (!mappedBlockConfigurations.containsKey(new Long(newBlockNumber))) {
				break;
			}
			i++;
		}

		return newBlockNumber;
	}

	/**
	 * sets the device index for the mapped block configuration
	 *
	 * @param generalContexts is the list of contexts holding device index
	 * @param mappedBlockConfigurations is the allocation of fee and ea block configurations.
	 * @param blockDescriptor is the block for which the mementos will be configured.
	 * @param moh is memento operation handler.
	 */
	private void setBlockConfigurationDeviceIndexContext(List<DCtxt> generalContexts,
			Map<Long, BlockConfiguration> mappedBlockConfigurations, BlockDescriptor blockDescriptor,
			MementoOperationHandler moh) {
		BlockConfiguration startingMappedBlockConfiguration = blockDescriptor.getStartingMappedBlockConfiguration();
		long startIndex = startingMappedBlockConfiguration.getBlockConfigurationBlockNumber();

		// Native blocks set only the start configuration; redundant and dataset blocks cover start
		// to start+NvBlockNum-1. Numbers with no mapped configuration are skipped.
		if (blockDescriptor.getBlockManagementType() != null
				&& "NVM_BLOCK_NATIVE".equals(blockDescriptor.getBlockManagementType())) {
			getBlockConfigurationAndSetDeviceIndex(generalContexts, mappedBlockConfigurations, moh, startIndex);
		}

		setDeviceIndexByType(generalContexts, mappedBlockConfigurations, blockDescriptor, moh, startIndex,
				"NVM_BLOCK_REDUNDANT");

		setDeviceIndexByType(generalContexts, mappedBlockConfigurations, blockDescriptor, moh, startIndex,
				"NVM_BLOCK_DATASET");
	}

	/**
	 * sets the device index for the mapped block configuration according to it's management type redundant or dataset
	 *
	 * @param generalContexts is the list of contexts holding device index
	 * @param mappedBlockConfigurations is the allocation of fee and ea block configurations.
	 * @param blockDescriptor is the block for which the mementos will be configured.
	 * @param moh is memento operation handler.
	 * @param startIndex is the starting index
	 * @param blockDescriptorType is the block descriptor management type
	 */
	private void setDeviceIndexByType(List<DCtxt> generalContexts,
			Map<Long, BlockConfiguration> mappedBlockConfigurations, BlockDescriptor blockDescriptor,
			MementoOperationHandler moh, long startIndex, String blockDescriptorType) {
		if (blockDescriptor.getBlockManagementType() != null
				&& blockDescriptorType.equals(blockDescriptor.getBlockManagementType())) {
			for (int nIndex = 0; nIndex < blockDescriptor.getNvmNvBlockNum(); nIndex++) {
				getBlockConfigurationAndSetDeviceIndex(generalContexts, mappedBlockConfigurations, moh,
						startIndex + nIndex);
			}
		}
	}

	/**
	 * gets the block configuration and the sets device index context for the mapped block configuration
	 *
	 * @param generalContexts is the list of contexts holding device index
	 * @param mappedBlockConfigurations is the allocation of fee and ea block configurations.
	 * @param moh is memento operation handler.
	 * @param blockNumber is the block number of the block configuration
	 */
	private void getBlockConfigurationAndSetDeviceIndex(List<DCtxt> generalContexts,
			Map<Long, BlockConfiguration> mappedBlockConfigurations, MementoOperationHandler moh,
			long blockNumber) {
		BlockConfiguration blockConfiguration = mappedBlockConfigurations.get(new Long(blockNumber));
		if (null != blockConfiguration) {
			setDeviceIndexContext(generalContexts, blockConfiguration, moh);
		}
	}

	/**
	 * sets device index context.
	 *
	 * @param generalContexts is the list of contexts holding device index
	 * @param blockConfiguration is the block configuration whose device index context is set
	 * @param moh is memento operation handler.
	 */
	private void setDeviceIndexContext(List<DCtxt> generalContexts, BlockConfiguration blockConfiguration,
			MementoOperationHandler moh) {
		// A context whose ASPath equals the stored device index path is used (the last one if
		// several match). Otherwise the first context is used; with an empty list and no match,
		// nothing changes.
		boolean setDefault = true;
		if (null != blockConfiguration.getDeviceIndexPath()) {
			for (DCtxt generalContext : generalContexts) {
				if (blockConfiguration.getDeviceIndexPath().equals(generalContext.getPathWithoutType("ASPath"))) {
					blockConfiguration.setDeviceIndexContext(generalContext, moh);
					blockConfiguration.setBlockConfigurationDeviceIndexImporterInfo(8);
					setDefault = false;
				}
			}
		}
		if (setDefault && generalContexts.size() > 0) {
			blockConfiguration.setDeviceIndexContext(generalContexts.get(0), moh);
			blockConfiguration.setBlockConfigurationDeviceIndexImporterInfo(8);
		}
	}

	/**
	 * sets the immediate data flag of all block configurations mapped to the block descriptor.
	 *
	 * @param mappedBlockConfigurations is the allocation of fee and ea block configurations.
	 * @param blockDescriptor is the block for which the mementos will be configured.
	 * @param nvmJobPrioritization
	 *            is the job prioritization enable disable status.
	 * @param moh is memento operation handler.
	 */
	private void setBlockConfigurationImmediateData(Map<Long, BlockConfiguration> mappedBlockConfigurations,
			BlockDescriptor blockDescriptor, boolean nvmJobPrioritization, MementoOperationHandler moh) {
		// Immediate data is set only for priority 0 while job prioritization is enabled, and the
		// copies get the same flag.
		boolean immediateData = false;
		if (blockDescriptor.getNvmBlockPriority() == 0) {
			if (nvmJobPrioritization) {
				immediateData = true;
			}
		}

		BlockConfiguration startingMappedBlockConfiguration = blockDescriptor.getStartingMappedBlockConfiguration();

		startingMappedBlockConfiguration.setBlockConfigurationImmediateData(immediateData, moh);
		startingMappedBlockConfiguration
				.setBlockConfigurationImmediateDataImporterInfo(8);

		long startIndex = startingMappedBlockConfiguration.getBlockConfigurationBlockNumber();

		if (blockDescriptor.getBlockManagementType() != null
				&& "NVM_BLOCK_REDUNDANT".equals(blockDescriptor.getBlockManagementType())) {
			// Expects the redundant copy at start+1 to be mapped by configureMemoryModules.
			BlockConfiguration blockConfiguration = mappedBlockConfigurations.get(new Long(startIndex + 1));
			blockConfiguration.setBlockConfigurationImmediateData(immediateData, moh);
			blockConfiguration
					.setBlockConfigurationImmediateDataImporterInfo(8);
		} else if (blockDescriptor.getBlockManagementType() != null
				&& "NVM_BLOCK_DATASET".equals(blockDescriptor.getBlockManagementType())) {
			for (int nIndex = 1; nIndex < blockDescriptor.getNvmNvBlockNum(); nIndex++) {
				BlockConfiguration blockConfiguration = mappedBlockConfigurations.get(new Long(startIndex + nIndex));
				blockConfiguration.setBlockConfigurationImmediateData(immediateData, moh);
				blockConfiguration
						.setBlockConfigurationImmediateDataImporterInfo(8);
			}
		}
	}

	/**
	 * sets the block size of all block configurations mapped to the block descriptor.
	 *
	 * @param mappedBlockConfigurations is the allocation of fee and ea block configurations.
	 * @param blockDescriptor is the block for which the mementos will be configured.
	 * @param moh is memento operation handler.
	 */
	private void setBlockConfigurationBlockLength(Map<Long, BlockConfiguration> mappedBlockConfigurations,
			BlockDescriptor blockDescriptor, MementoOperationHandler moh) {
		// add 1 for CRC8, 2 for CRC16 or 4 for CRC32
		long blockLength = blockDescriptor.getNvmBlockLength();
		// E.g. length 10 with CRC16 and a static block id gives 10 + 2 + 2 = 14. An unknown CRC
		// type adds nothing.
		if (blockDescriptor.isBlockUseCRC()) {
			if ("NVM_CRC8".equals(blockDescriptor.getNvmBlockCRCType())) {
				blockLength++;
			} else if ("NVM_CRC16".equals(blockDescriptor.getNvmBlockCRCType())) {
				blockLength += 2;
			} else if ("NVM_CRC32".equals(blockDescriptor.getNvmBlockCRCType())) {
				blockLength += 4;
			}
		}
		if (blockDescriptor.isCheckStaticBlockId()) {
			blockLength += 2;
		}
		// Negative crypto extra sizes are ignored.
		if (blockDescriptor.getNvMCryptoExtraInfoSize() >= 0) {
			blockLength += blockDescriptor.getNvMCryptoExtraInfoSize();
		}
		BlockConfiguration startingMappedBlockConfiguration = blockDescriptor.getStartingMappedBlockConfiguration();
		startingMappedBlockConfiguration.setBlockConfigurationBlockSize(blockLength, moh);
		startingMappedBlockConfiguration
				.setBlockConfigurationSizeImporterInfo(8);
		long startIndex = blockDescriptor.getStartingMappedBlockConfiguration().getBlockConfigurationBlockNumber();

		if (blockDescriptor.getBlockManagementType() != null
				&& "NVM_BLOCK_REDUNDANT".equals(blockDescriptor.getBlockManagementType())) {
			BlockConfiguration blockConfiguration = mappedBlockConfigurations.get(new Long(startIndex + 1));
			blockConfiguration.setBlockConfigurationBlockSize(blockLength, moh);
			blockConfiguration.setBlockConfigurationSizeImporterInfo(8);
		} else if (blockDescriptor.getBlockManagementType() != null
				&& "NVM_BLOCK_DATASET".equals(blockDescriptor.getBlockManagementType())) {
			for (int nIndex = 1; nIndex < blockDescriptor.getNvmNvBlockNum(); nIndex++) {
				BlockConfiguration blockConfiguration = mappedBlockConfigurations.get(new Long(startIndex + nIndex));
				blockConfiguration.setBlockConfigurationBlockSize(blockLength, moh);
				blockConfiguration.setBlockConfigurationSizeImporterInfo(8);
			}
		}

	}

	/**
	 * sets the target block type on all block configurations mapped to the block descriptor.
	 *
	 * @param mappedBlockConfigurations is the allocation of fee and ea block configurations.
	 * @param blockDescriptor is the block for which the mementos will be configured.
	 * @param moh is memento operation handler.
	 */
	private void setBlockConfigurationBlockType(Map<Long, BlockConfiguration> mappedBlockConfigurations,
			BlockDescriptor blockDescriptor, MementoOperationHandler moh) {
		long startIndex = blockDescriptor.getStartingMappedBlockConfiguration().getBlockConfigurationBlockNumber();
		BlockConfiguration mappedBlockConfiguration = mappedBlockConfigurations.get(new Long(startIndex));

		if (null != mappedBlockConfiguration) {
			// Flagging the configuration as modified is what lets
			// setLocationAfterModuleChangingType move it to a location of the new module.
			if (mappedBlockConfiguration.getBlockConfigurationType() != blockDescriptor.getTargetBlockType()) {
				mappedBlockConfiguration.setModelObject(null);
				mappedBlockConfiguration.setBlockConfigurationType(blockDescriptor.getTargetBlockType(), moh);
				mappedBlockConfiguration.setModuleModified(true);
			}

			if ("NVM_BLOCK_REDUNDANT".equals(blockDescriptor.getBlockManagementType())) {
				mappedBlockConfiguration = mappedBlockConfigurations.get(new Long(startIndex + 1));
				if (mappedBlockConfiguration.getBlockConfigurationType() != blockDescriptor.getTargetBlockType()) {
					mappedBlockConfiguration.setModelObject(null);
					mappedBlockConfiguration.setBlockConfigurationType(blockDescriptor.getTargetBlockType(), moh);
					mappedBlockConfiguration.setModuleModified(true);
				}
			}

			if ("NVM_BLOCK_DATASET".equals(blockDescriptor.getBlockManagementType())) {
				for (int nIndex = 1; nIndex < blockDescriptor.getNvmNvBlockNum(); nIndex++) {
					mappedBlockConfiguration = mappedBlockConfigurations.get(new Long(startIndex + nIndex));
					if (mappedBlockConfiguration.getBlockConfigurationType() != blockDescriptor.getTargetBlockType()) {
						mappedBlockConfiguration.setModelObject(null);
						mappedBlockConfiguration.setBlockConfigurationType(blockDescriptor.getTargetBlockType(), moh);
						mappedBlockConfiguration.setModuleModified(true);
					}
				}
			}
		}
	}

	/**
	 * Return the new name for the block configuration name
	 *
	 * @param blockDescriptor is the block for which the mementos will be configured.
	 * @param mappedBlockConfigurations is the allocation of fee and ea block configurations.
	 * @param rootMemento is the memento of the current root.
	 * @param moh is memento operation handler.
	 */
	private String getNewBlockConfigName(BlockDescriptor blockDescriptor,
			Map<Long, BlockConfiguration> mappedBlockConfigurations, long firstBlockNumber, Memento rootMemento,
			MementoOperationHandler moh) {
		// Yields "Ea_<descriptor>" or "Fee_<descriptor>", e.g. "Fee_Blk". It is empty when the
		// name map already records a name for this type and number and the map is not empty.
		String blockConfigurationName = EMPTY_STRING;
		BlockType targetBlockType = blockDescriptor.getTargetBlockType();
		String blockType = EMPTY_STRING;
		if (targetBlockType.equals(BlockType.EA_BLOCK)) {
			blockType = "EEPROM";
		} else if (targetBlockType.equals(BlockType.FEE_BLOCK)) {
			blockType = "FLASH";
		}

		// get the block descriptor name
		String nameOfBlockDescriptor = blockDescriptor.getName();

		if (!m_blockConfigNameMap.containsKey(blockType + UNDER_SCORE + new Long(firstBlockNumber))
				|| mappedBlockConfigurations.isEmpty()) {
			if (targetBlockType == BlockType.EA_BLOCK) {
				blockConfigurationName = EA_BLOCK_CONFIGURATION + nameOfBlockDescriptor;
			} else if (targetBlockType == BlockType.FEE_BLOCK) {
				blockConfigurationName = FEE_BLOCK_CONFIGURATION + nameOfBlockDescriptor;
			}
		}

		return blockConfigurationName;
	}

	/**
	 *
	 * @param blockDescriptor is the block descriptor
	 * @param blockConfigurationName is the name or prefix of the block configuration.
	 * @param mappedBlockConfigurations is the map of mapped block configuration.
	 * @param rootMemento is the root memento that contains all the mementos.
	 * @param firstBlockNumber is the first block number.
	 * @param moh is memento operation handler.
	 */
	private void setBlockConfigurationName(BlockDescriptor blockDescriptor, String blockConfigurationName,
			Map<Long, BlockConfiguration> mappedBlockConfigurations, Memento rootMemento, long firstBlockNumber,
			MementoOperationHandler moh) {

		// The key prefix must match getUniqueName, which keys by
		// getBlockConfigurationType().toString(). The EEPROM/FLASH prefix of m_blockConfigNameMap
		// would not match there.
		String blockType = EMPTY_STRING;
		if (blockDescriptor.getTargetBlockType().equals(BlockType.EA_BLOCK)) {
			blockType = BlockType.EA_BLOCK.toString();
		} else if (blockDescriptor.getTargetBlockType().equals(BlockType.FEE_BLOCK)) {
			blockType = BlockType.FEE_BLOCK.toString();
		}
		// Leaving dataset management removes the "_0" and "_1" suffixes, so the native or
		// redundant name starts from the bare name.
		if (!blockDescriptor.getBlockManagementType().equals(blockDescriptor.getPrevManagementType())
				&& "NVM_BLOCK_DATASET".equals(blockDescriptor.getPrevManagementType())) {
			blockConfigurationName = removeSuffixesIfAny(blockConfigurationName, DATASET_SUFFIX);
		}
		if (null != mappedBlockConfigurations.get(new Long(firstBlockNumber))) {

			if ("NVM_BLOCK_NATIVE".equals(blockDescriptor.getBlockManagementType())) {
				// get the unique name of the block configuration
				blockConfigurationName = getUniqueName(blockConfigurationName, firstBlockNumber, blockType, rootMemento);
				mappedBlockConfigurations.get(new Long(firstBlockNumber)).setName(blockConfigurationName, moh);
			}

			// The redundant copy at +1 is named with "_Red", e.g. "Fee_Blk" and "Fee_Blk_Red".
			if ("NVM_BLOCK_REDUNDANT".equals(blockDescriptor.getBlockManagementType())) {
				mappedBlockConfigurations.get(new Long(firstBlockNumber))
						.setName(getUniqueName(blockConfigurationName, firstBlockNumber, blockType, rootMemento), moh);
				mappedBlockConfigurations.get(new Long(firstBlockNumber + 1)).setName(
						getUniqueName(blockConfigurationName + REDUNDANT_SUFFIX, firstBlockNumber + 1, blockType,
								rootMemento),
						moh);
				mappedBlockConfigurations.get(new Long(firstBlockNumber + 1))
						.setReferencedBlockDescriptor(blockDescriptor.getName(), moh);
			}

			// Dataset entries are numbered from 0: three copies of "Fee_Blk" become "Fee_Blk_0",
			// "Fee_Blk_1" and "Fee_Blk_2", each made unique.
			if ("NVM_BLOCK_DATASET".equals(blockDescriptor.getBlockManagementType())) {
				blockConfigurationName = blockConfigurationName + UNDER_SCORE;
				for (int nIndex = 0; nIndex < blockDescriptor.getNvmNvBlockNum(); nIndex++) {
					mappedBlockConfigurations.get(new Long(firstBlockNumber + nIndex)).setName(getUniqueName(
							blockConfigurationName + String.valueOf(nIndex), firstBlockNumber + nIndex,
							blockType, rootMemento),
							moh);
					mappedBlockConfigurations.get(new Long(firstBlockNumber + nIndex))
							.setReferencedBlockDescriptor(blockDescriptor.getName(), moh);
				}
			}
			// Re-points the descriptor at whatever configuration sits at firstBlockNumber.
			blockDescriptor
					.setStartingMappedBlockConfiguration(mappedBlockConfigurations.get(new Long(firstBlockNumber)), moh);

		}
	}

	/**
	 * Remove extra suffix if any from the block configuration name
	 *
	 * @param blockConfigurationName is the full name of the block configuration.
	 * @param suffix is the updated suffix that need to be removed from the name.
	 */
	private String removeSuffixesIfAny(String blockConfigurationName, String suffix) {
		if (blockConfigurationName != null) {
			String updatedName = blockConfigurationName;
			// "Fee_Blk_0_1_1" loses every trailing "_1" to become "Fee_Blk_0", then loses the
			// suffix to become "Fee_Blk". A null name gives the empty string.
			while (updatedName.endsWith(EXTRA_SUFFIX)) {
				updatedName = updatedName.substring(0, updatedName.lastIndexOf(EXTRA_SUFFIX));
			}
			if (updatedName.endsWith(suffix)) {
				updatedName = updatedName.substring(0, updatedName.lastIndexOf(suffix));
			}
			return updatedName;
		}
		return EMPTY_STRING;
	}

	/**
	 * Return the new unique name for the block configuration name
	 *
	 * @param blockName
	 *            is the full/current name of the block configuration
	 * @param blockNumber
	 *            is the block number
	 * @param blockType
	 *            is the block type either fls block or eep.
	 * @param rootMemento
	 *            is the memento of the current root
	 */
	private String getUniqueName(String blockName, long blockNumber, String blockType, Memento rootMemento) {
		// Without a root memento, the name is returned unchanged.
		String name = blockName;
		if (null != rootMemento) {
			// Populating a map with the block configuration names keyed by
			// their block types and block numbers
			Map<String, String> blockConfigNames = new HashMap<>();

			// getting all block configurations
			List<BlockConfiguration> blockConfigurations = DataModelHelpers.getAllBlockConfigurations(rootMemento);

			// Keyed "<type>_<number>"; when two configurations share a key, the later one wins.
			for (BlockConfiguration blockConfig : blockConfigurations) {
				blockConfigNames.put(
						blockConfig.getBlockConfigurationType().toString() + "_"
								+ new Long(blockConfig.getBlockConfigurationBlockNumber()),
						blockConfig.getName());
			}

			// A configuration that keeps its own name at its own number is not a clash.
			if (blockConfigNames.containsKey(blockType + "_" + new Long(blockNumber))) {
				String existingName = blockConfigNames.get(blockType + "_" + new Long(blockNumber));
				if (name.equals(existingName)) {
					return name;
				}
			}

			// Each clash appends "_1" and checks again against a freshly built map: "Ea_Blk"
			// becomes "Ea_Blk_1", then "Ea_Blk_1_1".
			if (blockConfigNames.containsValue(name)) {
				name = name.concat(EXTRA_SUFFIX);

				// checks again if "name + 1" still conflict with other
				// available block names
				name = getUniqueName(name, blockNumber, blockType, rootMemento);
			}
		}

		return name;
	}

	/**
	 * Configure and manage the fee and ea memory modules
	 *
	 * @param availableBlockDescriptors
	 *            list of available block descriptors
	 * @param mappedEaBlockConfigurations
	 *            list of available ea block configurations from the file
	 * @param mappedFeeBlockConfigurations
	 *            list of available fee block configurations from the file
	 * @param nonMappedBlockConfigurations
	 *            list of non mapped block configuration that are available in the addend storage
	 * @param mappedBlockDescriptors
	 *            map of block descriptor and mapped block configuration
	 * @param nvmDataSelectionBits
	 *            the NvM data selection bits
	 * @param rootMemento
	 *            root of the memento
	 */
	private void configureMemoryModules(List<BlockDescriptor> availableBlockDescriptors,
			Map<Long, BlockConfiguration> mappedEaBlockConfigurations,
			Map<Long, BlockConfiguration> mappedFeeBlockConfigurations,
			List<BlockConfiguration> nonMappedBlockConfigurations,
			Map<BlockDescriptor, BlockConfiguration> mappedBlockDescriptors, long nvmDataSelectionBits,
			Memento rootMemento, MementoOperationHandler moh) {

		// configure fee & ea block configuration using the saved information from block descriptors
		for (BlockDescriptor blockDescriptor : availableBlockDescriptors) {
			if (BlockType.EA_BLOCK.equals(blockDescriptor.getTargetBlockType())) {
				configureMemoryBlock(blockDescriptor, mappedEaBlockConfigurations, nonMappedBlockConfigurations,
						mappedBlockDescriptors, nvmDataSelectionBits, rootMemento, moh);
			} else if (BlockType.FEE_BLOCK.equals(blockDescriptor.getTargetBlockType())) {
				configureMemoryBlock(blockDescriptor, mappedFeeBlockConfigurations, nonMappedBlockConfigurations,
						mappedBlockDescriptors, nvmDataSelectionBits, rootMemento, moh);
			}
		}

		// remove the unmapped block
		for (BlockConfiguration blockConfiguration : new ArrayList<>(nonMappedBlockConfigurations)) {
			// The loop walks a copy because each entry is removed from the list. Deletion goes
			// through moh when one is given; otherwise the memento is unset from its parent, and
			// one without a parent is only dropped from the list.
			if (moh != null) {
				moh.unsetMemento(blockConfiguration.getMemento());
			} else if (blockConfiguration.getMemento().getParent() != null) {
				blockConfiguration.getMemento().getParent()
				.unsetMemento(blockConfiguration.getMemento());
			}

			nonMappedBlockConfigurations.remove(blockConfiguration);
		}
	}

	/**
	 * Configure fee or ea block
	 *
	 * @param blockDescriptor
	 *            is the block descriptor that need to be configured. the block descriptor will either be fee or ea.
	 * @param mappedBlockConfigurations
	 *            is either the mapped eep or fls block configuration.The map has a list of block configuration that
	 *            contain the block number as key.
	 * @param nonMappedBlockConfigurations
	 *            is the list of all non mapped block configurations.The object is used by the method to get a the next
	 *            availble block configuration
	 * @param mappedBlockDescriptors
	 *            is the list of block descriptor that are mapped to an existing block. then the block configuration is
	 *            updated,placed in a rdundant management type or converted to a dataset depinding on the indicate
	 *            management type.
	 * @param nvmDataSelectionBits
	 *            is the number of data selection bits used to derive block numbers from block base numbers.
	 * @param rootMemento
	 *            the root of the memento that has all the other mementos.
	 * @param moh is memento operation handler.
	 */
	private void configureMemoryBlock(BlockDescriptor blockDescriptor,
			Map<Long, BlockConfiguration> mappedBlockConfigurations,
			List<BlockConfiguration> nonMappedBlockConfigurations,
			Map<BlockDescriptor, BlockConfiguration> mappedBlockDescriptors, long nvmDataSelectionBits,
			Memento rootMemento, MementoOperationHandler moh) {
		// Get the next available block number.
		long firstBlockNumber = getNextBlockNumber(mappedBlockConfigurations, nvmDataSelectionBits);
		// The free number is computed before the branch but used only when the start configuration
		// is newly mapped. A null or unknown management type configures nothing.
		if (blockDescriptor.getBlockManagementType() != null
				&& "NVM_BLOCK_NATIVE".equals(blockDescriptor.getBlockManagementType())) {

			updateNativeBlockConfiguration(blockDescriptor, mappedBlockConfigurations, nonMappedBlockConfigurations,
					mappedBlockDescriptors, firstBlockNumber, rootMemento, moh, nvmDataSelectionBits);

		} else if (blockDescriptor.getBlockManagementType() != null
				&& "NVM_BLOCK_REDUNDANT".equals(blockDescriptor.getBlockManagementType())) {

			updateRedundantBlockConfiguration(blockDescriptor, mappedBlockConfigurations, nonMappedBlockConfigurations,
					mappedBlockDescriptors, firstBlockNumber, rootMemento, moh, nvmDataSelectionBits);

		} else if (blockDescriptor.getBlockManagementType() != null
				&& "NVM_BLOCK_DATASET".equals(blockDescriptor.getBlockManagementType())) {

			updateDatasetBlockConfiguration(blockDescriptor, mappedBlockConfigurations, nonMappedBlockConfigurations,
					mappedBlockDescriptors, firstBlockNumber, rootMemento, moh, nvmDataSelectionBits);
		}
	}

	private void updateDatasetBlockConfiguration(BlockDescriptor blockDescriptor,
			Map<Long, BlockConfiguration> mappedBlockConfigurations,
			List<BlockConfiguration> nonMappedBlockConfigurations,
			Map<BlockDescriptor, BlockConfiguration> mappedBlockDescriptors, long firstBlockNumber, Memento rootMemento,
			MementoOperationHandler moh, long nvmDataSelectionBits) {

		String blockConfigurationName = EMPTY_STRING;
		boolean isBlockAlreadyMapped = false;
		boolean isRequiredDataSetBlocksExisting = true;
		/*
		 * if the starting block is not mapped, a new mapping is created. afterwards every missing block of the
		 * dataset is mapped to a block configuration from storage or a new one.
		 */

		if (!mappedBlockDescriptors.containsKey(blockDescriptor)) {

			// the starting configuration is not mapped
			createNewMapping(blockDescriptor, mappedBlockConfigurations, nonMappedBlockConfigurations,
					mappedBlockDescriptors, firstBlockNumber, rootMemento, moh, true, nvmDataSelectionBits);
			// Set once a new start configuration is mapped here. It triggers renaming and keeps
			// the freshly derived name from being stripped.
			isBlockAlreadyMapped = true;
			blockConfigurationName = getNewBlockConfigName(blockDescriptor, mappedBlockConfigurations, firstBlockNumber,
					rootMemento, moh);
		} else {
			blockConfigurationName = blockDescriptor.getStartingMappedBlockConfiguration().getName();
		}

		// Each missing copy reuses an unmapped configuration from storage where possible; one
		// created new forces renaming.
		for (int nIndex = 1; nIndex < blockDescriptor.getNvmNvBlockNum(); nIndex++) {
			if (!mappedBlockConfigurations.containsKey(
					new Long(blockDescriptor.getStartingMappedBlockConfiguration().getBlockConfigurationBlockNumber()
							+ nIndex))) {
				// the configuration is not mapped
				firstBlockNumber = blockDescriptor.getStartingMappedBlockConfiguration()
						.getBlockConfigurationBlockNumber();
				if (true == createNewMapping(blockDescriptor, mappedBlockConfigurations, nonMappedBlockConfigurations,
						mappedBlockDescriptors, firstBlockNumber + nIndex, rootMemento, moh, false,
						nvmDataSelectionBits)) {
					isRequiredDataSetBlocksExisting = false;
				}
			}
		}

		if (isBlockAlreadyMapped || !isRequiredDataSetBlocksExisting || !blockDescriptor.getBlockManagementType()
				.equals(blockDescriptor.getPrevManagementType())) {
			// An existing name like "Fee_Blk_0" is reduced to "Fee_Blk", so renaming does not
			// produce "Fee_Blk_0_0".
			if (!isBlockAlreadyMapped) {
				// strip the suffixes from the existing name
				blockConfigurationName = removeSuffixesIfAny(blockConfigurationName, DATASET_SUFFIX);
			}
			if (blockDescriptor.getStartingMappedBlockConfiguration() != null) {
				// set dataset block names.
				setBlockConfigurationName(blockDescriptor, blockConfigurationName, mappedBlockConfigurations,
						rootMemento, blockDescriptor.getStartingMappedBlockConfiguration().getBlockConfigurationBlockNumber(), moh);
			}
		}
	}

	private void updateRedundantBlockConfiguration(BlockDescriptor blockDescriptor,
			Map<Long, BlockConfiguration> mappedBlockConfigurations,
			List<BlockConfiguration> nonMappedBlockConfigurations,
			Map<BlockDescriptor, BlockConfiguration> mappedBlockDescriptors, long firstBlockNumber, Memento rootMemento,
			MementoOperationHandler moh, long nvmDataSelectionBits) {

		String blockConfigurationName = EMPTY_STRING;
		boolean isStartingBlockConfigAdded = false;
		// A mapped descriptor whose copy at start+1 is missing gets one. Names are reset only when
		// the start was newly mapped or the management type changed.
		if (mappedBlockDescriptors.containsKey(blockDescriptor)) {
			// the starting configuration is mapped and redundant block is there or not
			if (!mappedBlockConfigurations.containsKey(
					new Long(blockDescriptor.getStartingMappedBlockConfiguration().getBlockConfigurationBlockNumber()
							+ 1))) {
				// starting block configuration already exists in storage
				firstBlockNumber = blockDescriptor.getStartingMappedBlockConfiguration()
						.getBlockConfigurationBlockNumber();
				// redundant block has been removed. redundant block is added
				createNewMapping(blockDescriptor, mappedBlockConfigurations, nonMappedBlockConfigurations,
						mappedBlockDescriptors, firstBlockNumber + 1, rootMemento, moh, false, nvmDataSelectionBits);
			}
			blockConfigurationName = blockDescriptor.getStartingMappedBlockConfiguration().getName();
		} else {
			isStartingBlockConfigAdded = true;
			// the starting configuration is not mapped
			createNewMapping(blockDescriptor, mappedBlockConfigurations, nonMappedBlockConfigurations,
					mappedBlockDescriptors, firstBlockNumber, rootMemento, moh, true, nvmDataSelectionBits);
			// The free number has its low selection bits clear, so start+1 is the copy's slot.
			createNewMapping(blockDescriptor, mappedBlockConfigurations, nonMappedBlockConfigurations,
					mappedBlockDescriptors, firstBlockNumber + 1, rootMemento, moh, false, nvmDataSelectionBits);
			blockConfigurationName = getNewBlockConfigName(blockDescriptor, mappedBlockConfigurations, firstBlockNumber,
					rootMemento, moh);
		}

		if (isStartingBlockConfigAdded || !blockDescriptor.getBlockManagementType()
				.equals(blockDescriptor.getPrevManagementType())) {
			if (blockDescriptor.getStartingMappedBlockConfiguration() != null) {
				// set redundant block names.
				setBlockConfigurationName(blockDescriptor, blockConfigurationName, mappedBlockConfigurations,
						rootMemento, blockDescriptor.getStartingMappedBlockConfiguration().getBlockConfigurationBlockNumber(), moh);
			}
		}
	}

	private void updateNativeBlockConfiguration(BlockDescriptor blockDescriptor,
			Map<Long, BlockConfiguration> mappedBlockConfigurations,
			List<BlockConfiguration> nonMappedBlockConfigurations,
			Map<BlockDescriptor, BlockConfiguration> mappedBlockDescriptors, long firstBlockNumber, Memento rootMemento,
			MementoOperationHandler moh, long nvmDataSelectionBits) {

		String blockConfigurationName = EMPTY_STRING;
		boolean isStartingBlockConfigAdded = false;
		// if the block descriptor is already mapped then
		if (mappedBlockDescriptors.containsKey(blockDescriptor)) {
			// the starting configuration is mapped
			blockConfigurationName = blockDescriptor.getStartingMappedBlockConfiguration().getName();
		} else {
			isStartingBlockConfigAdded = true;
			// the starting configuration is not mapped
			createNewMapping(blockDescriptor, mappedBlockConfigurations, nonMappedBlockConfigurations,
					mappedBlockDescriptors, firstBlockNumber, rootMemento, moh, true, nvmDataSelectionBits);
			blockConfigurationName = getNewBlockConfigName(blockDescriptor, mappedBlockConfigurations, firstBlockNumber,
					rootMemento, moh);
		}
		// Names are rewritten only for a new start mapping or a management type change; existing
		// names survive otherwise.
		if (isStartingBlockConfigAdded || !blockDescriptor.getBlockManagementType()
				.equals(blockDescriptor.getPrevManagementType())) {
			if (blockDescriptor.getStartingMappedBlockConfiguration() != null) {
				// set native block name.
				setBlockConfigurationName(blockDescriptor, blockConfigurationName, mappedBlockConfigurations,
						rootMemento, blockDescriptor.getStartingMappedBlockConfiguration().getBlockConfigurationBlockNumber(), moh);
			}
		}
	}

	/**
	 * Assign a new or non mapped block configuration to (available and non mapped )block descriptor
	 *
	 * @param blockDescriptor is the block descriptor to which a non mapped block configuration need to be mapped.
	 * @param mappedBlockConfigurations is the list of mapped block configurations.
	 * @param nonMappedBlockConfigurations is the list of non mapped block configurations.
	 * @param mappedBlockDescriptors is the map of block descriptors and their starting block configurations.
	 * @param blockNumber is is the block number that will be used for mapping the block configuration.
	 * @param rootMemento is the root memento used to do operations on all the other mementos like storage and blockdescriptor mementos.
	 * @param moh is memento operation handler.
	 * @param updateMappedConfiguration tells whether the block configuration becomes the starting mapped block
	 *            configuration of the block descriptor.
	 * @param dataSelectionBits is the nvdataselection bit if less then the block number then the block number is scaled before
	 *            setting as block base number in the block descriptor
	 *
	 * @return if a new block configuration was created. the block configuration can either be in existing in storage or
	 *         new.
	 */
	private boolean createNewMapping(BlockDescriptor blockDescriptor,
			Map<Long, BlockConfiguration> mappedBlockConfigurations,
			List<BlockConfiguration> nonMappedBlockConfigurations,
			Map<BlockDescriptor, BlockConfiguration> mappedBlockDescriptors, long blockNumber, Memento rootMemento,
			MementoOperationHandler moh, boolean updateMappedConfiguration, long dataSelectionBits) {

		boolean isNew = false;
		BlockConfiguration newBlockConfiguration = null;
		// check if non mapped block configurations are available in storage
		if (nonMappedBlockConfigurations.size() > 0) {
			// Takes the first unmapped configuration, in list order, that either references this
			// descriptor by name or has the target type.
			newBlockConfiguration = getBlockConfigurationIfAvailable(nonMappedBlockConfigurations,
					blockDescriptor.getTargetBlockType(), blockDescriptor);
			if (newBlockConfiguration != null) {
				// Reused configurations get write cycles outside 0..4294967295 replaced by 10000,
				// the same as claimed ones in configureEaFeeModule.
				if (newBlockConfiguration.getBlockConfigurationNoOfWriteCycles() < 0
						|| (newBlockConfiguration.getBlockConfigurationNoOfWriteCycles() > 4294967295L)) {
					newBlockConfiguration.setBlockConfigurationNoOfWriteCycles(10000, moh);
					newBlockConfiguration
							.setBlockConfigurationNoOfWriteCyclesImporterInfo(8);
				}
				// Removed from the candidates, so it cannot be claimed twice and is not deleted at
				// the end.
				nonMappedBlockConfigurations.remove(newBlockConfiguration);
			}
		}

		if (newBlockConfiguration == null) {// no suitable block configuration in storage
			newBlockConfiguration = getNewBlockConfiguration(mappedBlockConfigurations.values(),
					blockDescriptor.getTargetBlockType(), blockDescriptor.getName(), blockDescriptor.getBlockManagementType(),
					rootMemento, moh);
			// Only fresh configurations count as new; the dataset update uses this to decide on
			// renaming.
			isNew = true;
		}
		if (null != newBlockConfiguration) {
			newBlockConfiguration.setBlockConfigurationBlockNumber(blockNumber, moh);
			newBlockConfiguration
					.setBlockConfigurationNumberImporterInfo(8);
			newBlockConfiguration.setReferencedBlockDescriptor(blockDescriptor.getName(), moh);
			newBlockConfiguration.setBlockConfigurationType(blockDescriptor.getTargetBlockType(), moh);
			// we are updating the mapping only for first blocks. for the others we consider the previous mapped block
			// set the starting map.
			if (updateMappedConfiguration) {
				// Only the start mapping sets the base number, e.g. block 12 with 2 selection bits
				// gives base 3.
				blockDescriptor.setBlockBaseNumber(blockNumber >> dataSelectionBits, moh);
				blockDescriptor.setStartingMappedBlockConfiguration(newBlockConfiguration, moh);
				mappedBlockDescriptors.put(blockDescriptor, newBlockConfiguration);
			}
			mappedBlockConfigurations.put(new Long(blockNumber), newBlockConfiguration);
			// Flags the configuration for the final location pass.
			newBlockConfiguration.setModuleModified(true);
		}

		return isNew;
	}

	/**
	 * Verify if there is non mapped block configuration available in the storage
	 *
	 * @param blockConfigurations is the incoming block configuration that can be mapped to a non mapped block
	 *            descriptor/block.
	 * @param blockType is the block type either fee or ea
	 * @param block is the block descriptor to which a non mapped block configuration need to be mapped.
	 *
	 */

	private BlockConfiguration getBlockConfigurationIfAvailable(List<BlockConfiguration> blockConfigurations,
			BlockType blockType, BlockDescriptor block) {
		for (BlockConfiguration blockConfiguration : blockConfigurations) {
			if (null != blockConfiguration.getReferencedBlockDescriptor() && blockConfiguration
					.getReferencedBlockDescriptor().equals(block.getName())) {
				return blockConfiguration;
			} else {
				if (blockType.equals(blockConfiguration.getBlockConfigurationType())) {
					return blockConfiguration;
				}
			}
		}

		return null;

	}

	/**
	 * Add a new block configuration to blockconfigurations
	 *
	 * @param blockConfigurations
	 *            is the list of containing all the block configurations.
	 * @param blockType
	 *            is the type of block that need to be set on the block configuration. Must be either fee or ea.
	 * @param nameOfBlockDescriptor
	 *            is the name of the block descriptor to which this block configuration will be mapped.
	 * @param blockManagementType
	 *            is the management type of the block. The management type will be native, redundant or dataset.
	 * @param rootMemento
	 *            is the root memento used to do operations on the storage memento
	 * @param moh
	 *            is memento operation handler.
	 *
	 * @return newBlockConfiguration is memento created and is an empty block configuration. A name, block number if
	 *         unique will be added to the memento afterwards and then mapped to the designated block descriptor.
	 */
	private BlockConfiguration getNewBlockConfiguration(Collection<BlockConfiguration> blockConfigurations,
			BlockType blockType, String nameOfBlockDescriptor, String blockManagementType, Memento rootMemento,
			MementoOperationHandler moh) {

		// get the block configuration table memento
		Memento tableMemento = rootMemento.getMemento("MEMENTO_BLOCK_CONFIGURATION_TABLE");
		Memento blockConfigMemento = null;
		// With moh, the memento is built from the factory and attached through moh; without it,
		// the memento is created directly on the table.
		if (moh != null) {
			blockConfigMemento = rootMemento.getFactory().getMemento(tableMemento, null);
			moh.setMemento(tableMemento.getPath(), blockConfigMemento);
		} else {
			blockConfigMemento = tableMemento.setMemento();
		}
		// Returns null when no memento was created or its data object is not a BlockConfiguration.
		if (null != blockConfigMemento) {
			DataObject dataObject = ((DataObjectMemento) blockConfigMemento).getDataObject();
			if (dataObject instanceof BlockConfiguration) {
				BlockConfiguration blockConfiguration = (BlockConfiguration) dataObject;
				// Each new configuration gets a random UUID as its identifier.
				blockConfiguration.setBlockConfigurationId(UUID.randomUUID().toString(), moh);
				blockConfiguration.setBlockConfigurationType(blockType, moh);
				blockConfiguration.setBlockConfigurationNoOfWriteCycles(10000, moh);// default number of write cycles
				blockConfiguration
						.setBlockConfigurationNoOfWriteCyclesImporterInfo(8);
				// set the location according to the block configuration type
				String blockConfigurationType = blockConfiguration.getBlockConfigurationType().toString();
				// The location is picked from the known set by type; the configuration's own
				// location serves only as the preferred candidate.
				String location = blockConfiguration.getLocation();
				if (EA_BLOCK.equals(blockConfigurationType)) {
					searchAndSetLocation(blockConfiguration, EA_WITH_DOUBLE_SLASH, EA_SLASH, moh, location);
				}
				if (FEE_BLOCK.equals(blockConfigurationType)) {
					searchAndSetLocation(blockConfiguration, FEE_WITH_DOUBLE_SLASH, FEE_SLASH, moh, location);
				}
				return blockConfiguration;
			}
		}

		return null;
	}

	/**
	 * Replaces the location set rather than merging into it.
	 */
	public void setLocation(Set<String> location) {
		this.locationList = location;

	}

	/**
	 * Read by the device-index fallback in configureEaFeeModule and appended there to the
	 * containers searched.
	 */
	public void setFeeContexts(List<DCtxt> feeModuleContexts) {
		this.feeModuleContexts = feeModuleContexts;

	}

	/**
	 * Read by the device-index fallback in configureEaFeeModule and appended there to the
	 * containers searched.
	 */
	public void setEaContexts(List<DCtxt> eaModuleContexts) {
		this.eaModuleContexts = eaModuleContexts;
	}

}
