/*
 * Builds a small host model and the plug-in's storage, fills NvM block descriptors and hands them
 * to the MemoryModuleConfigurator singleton. The module and general containers are created as
 * field initializers under one root context, and Ea and Fee blocks find their general containers
 * by path. The constructor adds the block configuration table to storage, and configure() then
 * passes the descriptors, the table's configurations, the root memento and the handler together.
 * main() runs one configuration and prints every stored configuration and the numbers written back
 * into each descriptor. The tests reuse descriptor() and configure().
 */
package eb.tresos.memas.example;

import dreisoft.tresos.datamodel2.api.model.DCtxt;
import dreisoft.tresos.datamodel2.api.model.Ref;
import dreisoft.tresos.guidedconfig.api.gui.databinding.MementoOperationHandler;
import dreisoft.tresos.guidedconfig.api.memento.Memento;

import eb.tresos.memas.configurator.MemoryModuleConfigurator;
import eb.tresos.memas.datamodel.BlockConfiguration;
import eb.tresos.memas.datamodel.BlockDescriptor;
import eb.tresos.memas.datamodel.BlockType;
import eb.tresos.memas.datamodel.DataModelHelpers;
import eb.tresos.memas.memento.DataObjectMementoFactory;

import java.util.List;
import java.util.Set;

/**
 * Plays the host's part: builds a small configuration model and the plug-in's storage, fills NvM block
 * descriptors and runs the configurator on them.
 */
public final class ConfiguratorExample {

	/**
	 * The root context that every module and general container hangs under, later passed as the
	 * model. It must stay the first field, because the initializers below run in order and use it.
	 */
	private final DCtxt model = new DCtxt(null, "");
	/**
	 * The Ea block's device index refers to "/Eep/Eep/EepGeneral" only as a path string, so the
	 * general containers can be built after the modules.
	 */
	private final DCtxt eaModule = module("Ea", "/Eep/Eep/EepGeneral");
	private final DCtxt feeModule = module("Fee", "/Fls/Fls/FlsGeneral");
	/**
	 * Driver indices 1 and 2 are what the tests expect as NvRAM device ids for Ea and Fee blocks.
	 */
	private final DCtxt eepGeneral = general("Eep", 1);
	private final DCtxt flsGeneral = general("Fls", 2);
	public final Memento rootMemento = new Memento(new DataObjectMementoFactory());
	/**
	 * The setters take this handler, and the tests reuse it.
	 */
	public final MementoOperationHandler moh = new MementoOperationHandler(rootMemento);

	public ConfiguratorExample() {
		// getAllBlockConfigurations looks the table up under the root by this key, and the factory
		// turns that key's children into block configurations. Without the table the lookup
		// returns an empty list.
		rootMemento.setMemento(rootMemento.getFactory().getMemento(rootMemento, "MEMENTO_BLOCK_CONFIGURATION_TABLE"));
	}

	/**
	 * Builds the module "/name/name" whose block configuration container holds a block with a device index
	 * reference to the given general container.
	 */
	private DCtxt module(String name, String generalContainer) {
		DCtxt module = new DCtxt(new DCtxt(model, name), name);
		DCtxt block = new DCtxt(new DCtxt(module, name + "BlockConfiguration"), name + "Block");
		// The device index is a Ref holding the general container's path.
		new DCtxt(block, name + "DeviceIndex", new Ref(generalContainer));
		return module;
	}

	/**
	 * Builds the general container "/name/name/nameGeneral" holding the driver index.
	 */
	private DCtxt general(String name, int driverIndex) {
		DCtxt general = new DCtxt(new DCtxt(new DCtxt(model, name), name), name + "General");
		new DCtxt(general, name + "DriverIndex", driverIndex);
		return general;
	}

	/**
	 * Fills a block descriptor as the host does from the NvM configuration.
	 */
	public BlockDescriptor descriptor(String name, BlockType targetBlockType, String blockManagementType,
			long nvmBlockLength) {
		BlockDescriptor blockDescriptor = new BlockDescriptor(name);
		// Any type other than EA_BLOCK, including null, selects Fee.
		String module = BlockType.EA_BLOCK == targetBlockType ? "Ea" : "Fee";
		blockDescriptor.setTargetBlockType(targetBlockType, moh);
		// For Ea this gives "/Ea/Ea/EaBlockConfiguration/EaBlock", the block that module("Ea",
		// ...) built, so getNvmTargetReference(model) finds it.
		blockDescriptor.setNvmTargetReference("/" + module + "/" + module + "/" + module + "BlockConfiguration/"
				+ module + "Block", moh);
		blockDescriptor.setBlockManagementType(blockManagementType, moh);
		blockDescriptor.setNvmBlockLength(nvmBlockLength, moh);
		// Every descriptor starts at priority 1. Callers that want another value set it after this
		// call, as main() does for the native block.
		blockDescriptor.setNvmBlockPriority(1, moh);
		return blockDescriptor;
	}

	/**
	 * Runs the configurator on the descriptors and the configurations in storage, with 2 data selection bits
	 * and job prioritization on.
	 */
	public void configure(List<BlockDescriptor> blockDescriptors, MementoOperationHandler moh) {
		MemoryModuleConfigurator configurator = MemoryModuleConfigurator.INSTANCE;
		configurator.setLocation(Set.of("/Ea/Ea", "/Fee/Fee"));
		configurator.setEaContexts(List.of(eaModule, eepGeneral));
		configurator.setFeeContexts(List.of(feeModule, flsGeneral));
		// The arguments are the descriptors, the table's current configurations, 2 data selection
		// bits, the storage root, the general containers, true to turn job prioritization on, the
		// model and the handler. The test expects start numbers of base << 2 plus the copy index,
		// such as 8, 9 and 10 for base 2.
		configurator.configureEaFeeModule(blockDescriptors,
				DataModelHelpers.getAllBlockConfigurations(rootMemento), 2, rootMemento, List.of(eepGeneral),
				List.of(flsGeneral), true, model, moh);
	}

	public static void main(String[] args) {
		ConfiguratorExample host = new ConfiguratorExample();
		BlockDescriptor nativeBlock = host.descriptor("NativeBlock", BlockType.EA_BLOCK, "NVM_BLOCK_NATIVE", 10);
		nativeBlock.setBlockUseCRC(true, host.moh);
		nativeBlock.setNvmBlockCRCType("NVM_CRC16", host.moh);
		// This overrides the priority of 1 that descriptor() set.
		nativeBlock.setNvmBlockPriority(0, host.moh);
		BlockDescriptor redundantBlock = host.descriptor("RedundantBlock", BlockType.FEE_BLOCK,
				"NVM_BLOCK_REDUNDANT", 16);
		redundantBlock.setRomBlockDataAddress("RedundantBlock_Default", host.moh);
		BlockDescriptor datasetBlock = host.descriptor("DatasetBlock", BlockType.FEE_BLOCK, "NVM_BLOCK_DATASET",
				32);
		// The dataset block asks for three NV copies.
		datasetBlock.setNvmNvBlockNum(3, host.moh);
		List<BlockDescriptor> blockDescriptors = List.of(nativeBlock, redundantBlock, datasetBlock);

		host.configure(blockDescriptors, host.moh);

		// Header of the table of block configurations. The column widths match the row format
		// below.
		System.out.printf("%-22s %-9s %6s %5s %9s %12s %-9s %-20s %s%n", "Block configuration", "Type", "Number",
				"Size", "Immediate", "Write cycles", "Location", "Device index", "Descriptor");
		// This reads storage again after configure(), so it shows configurations the run created
		// or renamed.
		for (BlockConfiguration configuration : DataModelHelpers.getAllBlockConfigurations(host.rootMemento)) {
			System.out.printf("%-22s %-9s %6d %5d %9b %12d %-9s %-20s %s%n", configuration.getName(),
					configuration.getBlockConfigurationType(), configuration.getBlockConfigurationBlockNumber(),
					configuration.getBlockConfigurationBlockSize(), configuration.isBlockConfigurationImmediateData(),
					configuration.getBlockConfigurationNoOfWriteCycles(), configuration.getLocation(),
					configuration.getDeviceIndexPath(), configuration.getReferencedBlockDescriptor());
		}
		System.out.printf("%n%-15s %10s %11s %10s %10s %13s%n", "Block", "Identifier", "Base number", "NvM blocks",
				"ROM blocks", "NvRAM device");
		// The numbers printed here are the ones the configurator wrote back into each descriptor.
		for (BlockDescriptor blockDescriptor : blockDescriptors) {
			System.out.printf("%-15s %10d %11d %10d %10d %13d%n", blockDescriptor.getName(),
					blockDescriptor.getNvRamBlockIdentifier(), blockDescriptor.getBlockBaseNumber(),
					blockDescriptor.getNvmNvBlockNum(), blockDescriptor.getRomBlockNum(),
					blockDescriptor.getNvRAMDeviceId());
		}
	}
}
