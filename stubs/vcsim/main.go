// Stands in for vCenter and its ESX hosts: the vim25 SOAP endpoint that 006_vmware's VMwareService
// talks to. A short main over the govmomi simulator (VPX model: one datacenter, a cluster of three
// hosts and a standalone host, a local datastore on each host, powered-off VMs and the template
// DC0_C0_RP0_VM1). It prints the SDK URL and serves on 127.0.0.1 until its standard input closes or
// it is interrupted. Usage: vcsim [-host NAME=USER:PASSWORD@IP:SSHPORT]... [-iscsi NAME=TARGET[,TARGET...]]...
// [-vm NAME=IP,ANNOTATION]... [-extension KEY=VERSION]... [port]
package main

import (
	"bytes"
	"flag"
	"fmt"
	"io/ioutil"
	"log"
	"net/http"
	"net/url"
	"os"
	"os/signal"
	"path"
	"regexp"
	"strings"
	"syscall"
	"time"

	"github.com/vmware/govmomi/object"
	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25"
	"github.com/vmware/govmomi/vim25/methods"
	"github.com/vmware/govmomi/vim25/mo"
	"github.com/vmware/govmomi/vim25/soap"
	"github.com/vmware/govmomi/vim25/types"
	"golang.org/x/crypto/ssh"
)

// yavijava reads a reference's type from the first attribute named "type"; the simulator writes
// xsi:type before it, so responses get the two swapped.
var morType = regexp.MustCompile(`([\w-]+:type="ManagedObjectReference") (type="\w+")`)

type buffered struct {
	http.ResponseWriter
	buf bytes.Buffer
}

func (b *buffered) Write(p []byte) (int, error) { return b.buf.Write(p) }

// Calls the simulator lacks, on wrappers of its objects (embedded by value, as its property
// collector expects).
type template struct{ simulator.VirtualMachine }

// CheckCustomizationSpec rejects a spec with more NIC settings than the template has NICs.
func (vm *template) CheckCustomizationSpec(req *types.CheckCustomizationSpec) soap.HasFault {
	body := &methods.CheckCustomizationSpecBody{Res: new(types.CheckCustomizationSpecResponse)}
	nics := 0
	for _, d := range vm.Config.Hardware.Device {
		if _, ok := d.(types.BaseVirtualEthernetCard); ok {
			nics++
		}
	}
	if len(req.Spec.NicSettingMap) > nics {
		body.Fault_ = simulator.Fault("", &types.NicSettingMismatch{
			NumberOfNicsInSpec: int32(len(req.Spec.NicSettingMap)), NumberOfNicsInVM: int32(nics)})
	}
	return body
}

// CloneVMTask clones as the simulator does, but on the host the spec names, then customizes and powers
// on the clone as the spec asks, as vCenter does: the guest then reports the spec's IPs.
func (vm *template) CloneVMTask(ctx *simulator.Context, req *types.CloneVM_Task) soap.HasFault {
	if host := req.Spec.Location.Host; host != nil { // the simulator clones on the template's host
		defer func(own *types.ManagedObjectReference) { vm.Runtime.Host = own }(vm.Runtime.Host)
		vm.Runtime.Host = host
	}
	if folder, ok := simulator.Map.Get(req.Folder).(*simulator.Folder); ok {
		if dup := simulator.Map.FindByName(req.Name, folder.ChildEntity); dup != nil { // a name is taken once
			task := simulator.CreateTask(vm, "cloneVm", func(*simulator.Task) (types.AnyType, types.BaseMethodFault) {
				return nil, &types.DuplicateName{Name: req.Name, Object: dup.Reference()}
			})
			return &methods.CloneVM_TaskBody{Res: &types.CloneVM_TaskResponse{Returnval: task.Run()}}
		}
	}
	body := vm.VirtualMachine.CloneVMTask(ctx, req)
	task := simulator.Map.Get(body.(*methods.CloneVM_TaskBody).Res.Returnval).(*simulator.Task)
	if ref, ok := task.Info.Result.(types.ManagedObjectReference); ok {
		clone := simulator.Map.Get(ref).(*simulator.VirtualMachine)
		if req.Spec.Customization != nil {
			clone.CustomizeVMTask(&types.CustomizeVM_Task{This: ref, Spec: *req.Spec.Customization})
		}
		if req.Spec.PowerOn {
			clone.PowerOnVMTask(ctx, &types.PowerOnVM_Task{This: ref})
		}
		simulator.Map.Put(&svm{*clone})
	}
	return body
}

// A clone of the template: a disk it gets may go to a folder its datastore lacks, which ESX makes.
type svm struct{ simulator.VirtualMachine }

func (vm *svm) ReconfigVMTask(ctx *simulator.Context, req *types.ReconfigVM_Task) soap.HasFault {
	for _, change := range req.Spec.DeviceChange {
		spec := change.GetVirtualDeviceConfigSpec()
		if disk, ok := spec.Device.(*types.VirtualDisk); ok && spec.FileOperation == types.VirtualDeviceConfigSpecFileOperationCreate {
			var p object.DatastorePath
			if b, ok := disk.Backing.(types.BaseVirtualDeviceFileBackingInfo); ok && p.FromString(b.GetVirtualDeviceFileBackingInfo().FileName) {
				for _, e := range simulator.Map.All("Datastore") {
					if ds := e.(*simulator.Datastore); ds.Name == p.Datastore {
						os.MkdirAll(path.Join(ds.Info.GetDatastoreInfo().Url, path.Dir(p.Path)), 0755)
					}
				}
			}
		}
	}
	return vm.VirtualMachine.ReconfigVMTask(ctx, req)
}

// The services of an ESX: SSH only, stopped until started.
type serviceSystem struct{ mo.HostServiceSystem }

func (s *serviceSystem) run(key string, running bool) {
	for i := range s.ServiceInfo.Service {
		if s.ServiceInfo.Service[i].Key == key {
			s.ServiceInfo.Service[i].Running = running
		}
	}
}

func (s *serviceSystem) StartService(req *types.StartService) soap.HasFault {
	s.run(req.Id, true)
	return &methods.StartServiceBody{Res: new(types.StartServiceResponse)}
}

func (s *serviceSystem) StopService(req *types.StopService) soap.HasFault {
	s.run(req.Id, false)
	return &methods.StopServiceBody{Res: new(types.StopServiceResponse)}
}

// The kernel modules of an ESX: none of them the SDC driver.
type kernelModuleSystem struct{ mo.HostKernelModuleSystem }

func (*kernelModuleSystem) QueryModules(*types.QueryModules) soap.HasFault {
	return &methods.QueryModulesBody{Res: new(types.QueryModulesResponse)}
}

// The VMs an ESX starts with itself; autostart is off, as on a new ESX.
type autoStartManager struct{ mo.HostAutoStartManager }

func (m *autoStartManager) ReconfigureAutostart(req *types.ReconfigureAutostart) soap.HasFault {
	if req.Spec.Defaults != nil {
		m.Config.Defaults = req.Spec.Defaults
	}
	m.Config.PowerInfo = append(m.Config.PowerInfo, req.Spec.PowerInfo...)
	return &methods.ReconfigureAutostartBody{Res: new(types.ReconfigureAutostartResponse)}
}

type datastoreSystem struct{ simulator.HostDatastoreSystem }

// QueryAvailableDisksForVmfs lists the host's disks that no VMFS volume uses.
func (s *datastoreSystem) QueryAvailableDisksForVmfs(*types.QueryAvailableDisksForVmfs) soap.HasFault {
	used := map[string]bool{}
	for _, m := range s.Host.Config.FileSystemVolume.MountInfo {
		if v, ok := m.Volume.(*types.HostVmfsVolume); ok {
			for _, e := range v.Extent {
				used[e.DiskName] = true
			}
		}
	}
	res := new(types.QueryAvailableDisksForVmfsResponse)
	for _, lun := range s.Host.Config.StorageDevice.ScsiLun {
		if d, ok := lun.(*types.HostScsiDisk); ok && !used[d.CanonicalName] {
			res.Returnval = append(res.Returnval, *d)
		}
	}
	return &methods.QueryAvailableDisksForVmfsBody{Res: res}
}

// vmfsDirs are the folders of the VMFS datastores made while running, removed at the end.
var vmfsDirs []string

// QueryVmfsDatastoreCreateOptions offers one VMFS spec over the whole disk at the path.
func (s *datastoreSystem) QueryVmfsDatastoreCreateOptions(req *types.QueryVmfsDatastoreCreateOptions) soap.HasFault {
	res := new(types.QueryVmfsDatastoreCreateOptionsResponse)
	for _, lun := range s.Host.Config.StorageDevice.ScsiLun {
		if d, ok := lun.(*types.HostScsiDisk); ok && d.DevicePath == req.DevicePath {
			res.Returnval = append(res.Returnval, types.VmfsDatastoreOption{Spec: &types.VmfsDatastoreCreateSpec{
				Vmfs: types.HostVmfsSpec{Extent: types.HostScsiDiskPartition{DiskName: d.CanonicalName, Partition: 1}}}})
		}
	}
	return &methods.QueryVmfsDatastoreCreateOptionsBody{Res: res}
}

// CreateVmfsDatastore makes a datastore in a folder, as the simulator's are, that reports VMFS on the
// disk; the disk is then no longer available for VMFS.
func (s *datastoreSystem) CreateVmfsDatastore(ctx *simulator.Context, req *types.CreateVmfsDatastore) soap.HasFault {
	body := &methods.CreateVmfsDatastoreBody{}
	dir, err := ioutil.TempDir("", "vcsim-vmfs-")
	if err != nil {
		body.Fault_ = simulator.Fault(err.Error(), &types.HostConfigFault{})
		return body
	}
	vmfsDirs = append(vmfsDirs, dir)
	res := s.CreateLocalDatastore(ctx, &types.CreateLocalDatastore{Name: req.Spec.Vmfs.VolumeName, Path: dir}).(*methods.CreateLocalDatastoreBody)
	if res.Fault_ != nil {
		body.Fault_ = res.Fault_
		return body
	}
	ds := simulator.Map.Get(res.Res.Returnval).(*simulator.Datastore)
	vmfs := &types.HostVmfsVolume{HostFileSystemVolume: types.HostFileSystemVolume{Type: "VMFS", Name: ds.Name,
		Capacity: ds.Summary.Capacity}, Extent: req.Spec.Extent, Local: types.NewBool(true)}
	ds.Info, ds.Summary.Type = &types.VmfsDatastoreInfo{DatastoreInfo: *ds.Info.GetDatastoreInfo(), Vmfs: vmfs}, "VMFS"
	mount := types.HostFileSystemMountInfo{MountInfo: types.HostMountInfo{Path: dir, AccessMode: "readWrite"}, Volume: vmfs}
	mounts := append(s.Host.Config.FileSystemVolume.MountInfo, mount)
	s.Host.Config.FileSystemVolume.MountInfo = mounts
	simulator.Map.Get(*s.Host.ConfigManager.StorageSystem).(*storageSystem).FileSystemVolumeInfo.MountInfo = mounts
	body.Res = &types.CreateVmfsDatastoreResponse{Returnval: ds.Self}
	return body
}

// RemoveDatastore destroys the datastore and takes it from the host's datastores and mounts.
func (s *datastoreSystem) RemoveDatastore(ctx *simulator.Context, req *types.RemoveDatastore) soap.HasFault {
	body := &methods.RemoveDatastoreBody{Res: new(types.RemoveDatastoreResponse)}
	ds := simulator.Map.Get(req.Datastore).(*simulator.Datastore)
	res := ds.DestroyTask(ctx, &types.Destroy_Task{This: req.Datastore}).(*methods.Destroy_TaskBody)
	if task := simulator.Map.Get(res.Res.Returnval).(*simulator.Task); task.Info.Error != nil {
		body.Res, body.Fault_ = nil, simulator.Fault("", task.Info.Error.Fault)
		return body
	}
	var kept []types.ManagedObjectReference
	for _, ref := range s.Datastore {
		if ref != req.Datastore {
			kept = append(kept, ref)
		}
	}
	s.Datastore = kept
	var mounts []types.HostFileSystemMountInfo
	for _, m := range s.Host.Config.FileSystemVolume.MountInfo {
		if m.Volume.GetHostFileSystemVolume().Name != ds.Name {
			mounts = append(mounts, m)
		}
	}
	s.Host.Config.FileSystemVolume.MountInfo = mounts
	simulator.Map.Get(*s.Host.ConfigManager.StorageSystem).(*storageSystem).FileSystemVolumeInfo.MountInfo = mounts
	return body
}

// The storage of an ESX. A host registered under its IP has the login of its shell (ssh://USER:PASSWORD@IP:PORT),
// which vCenter keeps for a host it manages.
type storageSystem struct {
	simulator.HostStorageSystem
	login *url.URL
}

func (s *storageSystem) hba(device string) types.BaseHostHostBusAdapter {
	for _, a := range s.StorageDeviceInfo.HostBusAdapter {
		if a.GetHostHostBusAdapter().Device == device {
			return a
		}
	}
	return nil
}

// readAdapters takes the SDC driver's adapters, which ESX shows as Fibre Channel HBAs, from those the
// host's shell lists, as the host does when it rescans.
func (s *storageSystem) readAdapters() types.BaseMethodFault {
	password, _ := s.login.User.Password()
	client, err := ssh.Dial("tcp", s.login.Host, &ssh.ClientConfig{User: s.login.User.Username(),
		Auth: []ssh.AuthMethod{ssh.Password(password)}, HostKeyCallback: ssh.InsecureIgnoreHostKey()})
	if err != nil {
		return &types.HostConfigFault{}
	}
	defer client.Close()
	session, err := client.NewSession()
	if err != nil {
		return &types.HostConfigFault{}
	}
	defer session.Close()
	out, err := session.Output("esxcli storage core adapter list")
	if err != nil {
		return &types.HostConfigFault{}
	}
	var hbas []types.BaseHostHostBusAdapter
	for _, a := range s.StorageDeviceInfo.HostBusAdapter {
		if a.GetHostHostBusAdapter().Driver != "scini" {
			hbas = append(hbas, a)
		}
	}
	for _, line := range strings.Split(string(out), "\n") { // columns: HBA Name, Driver, ...
		if f := strings.Fields(line); len(f) > 1 && f[1] == "scini" {
			hbas = append(hbas, &types.HostFibreChannelHba{HostHostBusAdapter: types.HostHostBusAdapter{
				Key: "key-vim.host.FibreChannelHba-" + f[0], Device: f[0], Status: "online", Model: "SDC", Driver: f[1]},
				PortType: types.FibreChannelPortTypeUnknown})
		}
	}
	s.StorageDeviceInfo.HostBusAdapter = hbas
	return nil
}

// RescanHba rescans an adapter of the host (a host registered under its IP reads its adapters first);
// the volumes behind it are not seen here.
func (s *storageSystem) RescanHba(req *types.RescanHba) soap.HasFault {
	body := &methods.RescanHbaBody{Res: new(types.RescanHbaResponse)}
	var fault types.BaseMethodFault
	if s.login != nil {
		fault = s.readAdapters()
	}
	if fault == nil && s.hba(req.HbaDevice) == nil {
		fault = &types.NotFound{}
	}
	if fault != nil {
		body.Res, body.Fault_ = nil, simulator.Fault("", fault)
	}
	return body
}

// RescanAllHba: a host registered under its IP reads its adapters again.
func (s *storageSystem) RescanAllHba(ctx *simulator.Context, req *types.RescanAllHba) soap.HasFault {
	if s.login == nil {
		return s.HostStorageSystem.RescanAllHba(ctx, req)
	}
	body := &methods.RescanAllHbaBody{Res: new(types.RescanAllHbaResponse)}
	if fault := s.readAdapters(); fault != nil {
		body.Res, body.Fault_ = nil, simulator.Fault("", fault)
	}
	return body
}

// RemoveInternetScsiSendTargets takes the targets of those addresses (and ports) from the iSCSI adapter.
func (s *storageSystem) RemoveInternetScsiSendTargets(req *types.RemoveInternetScsiSendTargets) soap.HasFault {
	body := &methods.RemoveInternetScsiSendTargetsBody{Res: new(types.RemoveInternetScsiSendTargetsResponse)}
	hba, ok := s.hba(req.IScsiHbaDevice).(*types.HostInternetScsiHba)
	if !ok {
		body.Res, body.Fault_ = nil, simulator.Fault("", &types.NotFound{})
		return body
	}
	var kept []types.HostInternetScsiHbaSendTarget
	for _, target := range hba.ConfiguredSendTarget {
		removed := false
		for _, r := range req.Targets {
			removed = removed || r.Address == target.Address && (r.Port == 0 || r.Port == target.Port)
		}
		if !removed {
			kept = append(kept, target)
		}
	}
	hba.ConfiguredSendTarget = kept
	return body
}

// RetrieveDiskPartitionInfo: the simulated disks hold no partitions (its datastores are folders).
func (s *storageSystem) RetrieveDiskPartitionInfo(req *types.RetrieveDiskPartitionInfo) soap.HasFault {
	res := new(types.RetrieveDiskPartitionInfoResponse)
	for _, path := range req.DevicePath {
		res.Returnval = append(res.Returnval, types.HostDiskPartitionInfo{DeviceName: path,
			Spec: types.HostDiskPartitionSpec{PartitionFormat: "gpt"}})
	}
	return &methods.RetrieveDiskPartitionInfoBody{Res: res}
}

type networkSystem struct{ simulator.HostNetworkSystem }

func (s *networkSystem) vswitch(name string) *types.HostVirtualSwitch {
	for i := range s.NetworkInfo.Vswitch {
		if s.NetworkInfo.Vswitch[i].Name == name {
			return &s.NetworkInfo.Vswitch[i]
		}
	}
	return nil
}

// AddVirtualSwitch keeps the spec, with the default NIC teaming an ESX gives a new switch.
func (s *networkSystem) AddVirtualSwitch(req *types.AddVirtualSwitch) soap.HasFault {
	body := &methods.AddVirtualSwitchBody{Res: new(types.AddVirtualSwitchResponse)}
	if s.vswitch(req.VswitchName) != nil {
		body.Res, body.Fault_ = nil, simulator.Fault("", &types.AlreadyExists{Name: req.VswitchName})
		return body
	}
	spec := types.HostVirtualSwitchSpec{NumPorts: 128}
	if req.Spec != nil {
		spec = *req.Spec
	}
	if spec.Policy == nil {
		spec.Policy = &types.HostNetworkPolicy{NicTeaming: &types.HostNicTeamingPolicy{
			Policy: "loadbalance_srcid", NicOrder: &types.HostNicOrderPolicy{}}}
	}
	s.NetworkInfo.Vswitch = append(s.NetworkInfo.Vswitch, types.HostVirtualSwitch{Name: req.VswitchName,
		Key: "key-vim.host.VirtualSwitch-" + req.VswitchName, NumPorts: spec.NumPorts, Spec: spec})
	return body
}

// UpdateVirtualSwitch applies the spec; the bridge's NICs become the switch's uplinks.
func (s *networkSystem) UpdateVirtualSwitch(req *types.UpdateVirtualSwitch) soap.HasFault {
	body := &methods.UpdateVirtualSwitchBody{Res: new(types.UpdateVirtualSwitchResponse)}
	vs := s.vswitch(req.VswitchName)
	if vs == nil {
		body.Res, body.Fault_ = nil, simulator.Fault("", &types.NotFound{})
		return body
	}
	vs.Spec, vs.Pnic = req.Spec, nil
	if bond, ok := req.Spec.Bridge.(*types.HostVirtualSwitchBondBridge); ok {
		for _, nic := range bond.NicDevice {
			vs.Pnic = append(vs.Pnic, "key-vim.host.PhysicalNic-"+nic)
		}
	}
	return body
}

// AddVirtualNic adds a VMkernel NIC vmkN on an existing port group and returns its device name.
func (s *networkSystem) AddVirtualNic(req *types.AddVirtualNic) soap.HasFault {
	body := &methods.AddVirtualNicBody{}
	for _, pg := range s.NetworkInfo.Portgroup {
		if pg.Spec.Name == req.Portgroup {
			device := fmt.Sprintf("vmk%d", len(s.NetworkInfo.Vnic))
			spec := req.Nic
			spec.Portgroup = req.Portgroup
			s.NetworkInfo.Vnic = append(s.NetworkInfo.Vnic, types.HostVirtualNic{Device: device,
				Key: "key-vim.host.VirtualNic-" + device, Portgroup: req.Portgroup, Spec: spec})
			body.Res = &types.AddVirtualNicResponse{Returnval: device}
			return body
		}
	}
	body.Fault_ = simulator.Fault("", &types.NotFound{})
	return body
}

// The extensions registered with vCenter (by their installers, outside of this stand-in).
type extensionManager struct{ mo.ExtensionManager }

func (m *extensionManager) FindExtension(req *types.FindExtension) soap.HasFault {
	body := &methods.FindExtensionBody{Res: new(types.FindExtensionResponse)}
	for i := range m.ExtensionList {
		if m.ExtensionList[i].Key == req.ExtensionKey {
			body.Res.Returnval = &m.ExtensionList[i]
		}
	}
	return body
}

// settings are the NAME=VALUE values of a flag given several times.
type settings map[string]string

func (s settings) String() string { return "" }

func (s settings) Set(setting string) error {
	kv := strings.SplitN(setting, "=", 2)
	if len(kv) != 2 {
		return fmt.Errorf("%s: NAME=VALUE expected", setting)
	}
	s[kv[0]] = kv[1]
	return nil
}

// diskIDs gives each virtual disk the diskObjectId vCenter assigns ("<vm number>-<device key>"), and
// each controller the keys of its devices and a SCSI controller its own unit 7, as ESX does.
type diskIDs struct{}

func (diskIDs) Reference() types.ManagedObjectReference {
	return types.ManagedObjectReference{Type: "vcsim", Value: "diskIDs"}
}
func (diskIDs) PutObject(mo.Reference)                    {}
func (diskIDs) RemoveObject(types.ManagedObjectReference) {}
func (diskIDs) UpdateObject(o mo.Reference, _ []types.PropertyChange) {
	if vm, ok := o.(*mo.VirtualMachine); ok && vm.Config != nil {
		for _, d := range vm.Config.Hardware.Device {
			if disk, ok := d.(*types.VirtualDisk); ok && disk.DiskObjectId == "" {
				disk.DiskObjectId = fmt.Sprintf("%s-%d", strings.TrimPrefix(vm.Self.Value, "vm-"), disk.Key)
			}
			if scsi, ok := d.(types.BaseVirtualSCSIController); ok && scsi.GetVirtualSCSIController().ScsiCtlrUnitNumber == 0 {
				scsi.GetVirtualSCSIController().ScsiCtlrUnitNumber = 7
			}
			if c, ok := d.(types.BaseVirtualController); ok {
				controller := c.GetVirtualController()
				controller.Device = nil
				for _, child := range vm.Config.Hardware.Device {
					if child.GetVirtualDevice().ControllerKey == controller.Key {
						controller.Device = append(controller.Device, child.GetVirtualDevice().Key)
					}
				}
			}
		}
	}
}

func main() {
	logins, iscsi, vms, extensions := settings{}, settings{}, settings{}, settings{}
	flag.Var(logins, "host", "NAME=USER:PASSWORD@IP:SSHPORT: the host is registered under IP, with the login of its shell")
	flag.Var(iscsi, "iscsi", "NAME=TARGET[,TARGET...]: the host's software iSCSI adapter, with these send targets")
	flag.Var(vms, "vm", "NAME=IP,ANNOTATION: the VM is powered on, its guest has the IP, and it has the annotation")
	flag.Var(extensions, "extension", "KEY=VERSION: an extension registered with vCenter")
	flag.Parse()
	port := "0"
	if flag.NArg() > 0 {
		port = flag.Arg(0)
	}
	model := simulator.VPX()
	model.Autostart = false
	defer model.Remove()
	defer func() {
		for _, dir := range vmfsDirs {
			os.RemoveAll(dir)
		}
	}()
	if err := model.Create(); err != nil {
		log.Fatal(err)
	}

	// yavijava 6.0 rejects fields newer than its API: clear them.
	sc := &simulator.Map.Get(vim25.ServiceInstance).(*simulator.ServiceInstance).Content
	sc.VStorageObjectManager, sc.HostSpecManager, sc.CryptoManager = nil, nil, nil
	sc.HealthUpdateManager, sc.FailoverClusterConfigurator, sc.FailoverClusterManager = nil, nil, nil
	for _, e := range simulator.Map.All("HostSystem") {
		h := e.(*simulator.HostSystem)
		h.Config.DeploymentInfo, h.Config.GraphicsConfig = nil, nil
		for i := range h.Config.IoFilterInfo {
			h.Config.IoFilterInfo[i].Type = ""
		}
		ss := simulator.Map.Get(*h.ConfigManager.StorageSystem).(*simulator.HostStorageSystem)
		ss.StorageDeviceInfo = h.Config.StorageDevice // the host's own, not the model's shared one
		for _, lun := range append(h.Config.StorageDevice.ScsiLun, ss.StorageDeviceInfo.ScsiLun...) {
			if disk, ok := lun.(*types.HostScsiDisk); ok {
				disk.ScsiDiskType = ""
			}
		}
		var hba []types.BaseHostHostBusAdapter // the list RescanAllHba swaps in
		for _, a := range ss.HBA {
			if _, sas := a.(*types.HostSerialAttachedHba); !sas {
				hba = append(hba, a)
			}
		}
		ss.HBA = hba
		if targets, ok := iscsi[h.Name]; ok {
			a := &types.HostInternetScsiHba{HostHostBusAdapter: types.HostHostBusAdapter{Key: "key-vim.host.InternetScsiHba-vmhba65",
				Device: "vmhba65", Status: "online", Model: "iSCSI Software Adapter", Driver: "iscsi_vmk"}, IsSoftwareBased: true,
				IScsiName: "iqn.1998-01.com.vmware:" + strings.ToLower(strings.ReplaceAll(h.Name, "_", "-"))}
			a.DiscoveryProperties.SendTargetsDiscoveryEnabled = true
			for _, target := range strings.Split(targets, ",") {
				a.ConfiguredSendTarget = append(a.ConfiguredSendTarget, types.HostInternetScsiHbaSendTarget{Address: target, Port: 3260})
			}
			ss.StorageDeviceInfo.HostBusAdapter = append(ss.StorageDeviceInfo.HostBusAdapter, a)
		}
		var login *url.URL
		if setting, ok := logins[h.Name]; ok {
			if login, _ = url.Parse("ssh://" + setting); login == nil || login.Hostname() == "" {
				log.Fatalf("-host %s=%s: USER:PASSWORD@IP:SSHPORT expected", h.Name, setting)
			}
			// as the simulator registers a host added by its IP
			h.Name, h.Summary.Config.Name = login.Hostname(), login.Hostname()
			h.Config.Network.Vnic[0].Spec.Ip.IpAddress = login.Hostname()
		}

		// What an ESX reports and the simulator leaves out: its DNS name, mounted volumes, and
		// NICs in the network system (shared with the host's config, as on an ESX).
		h.Config.Network.NetStackInstance[0].DnsConfig.GetHostDnsConfig().HostName = h.Name
		var mounts []types.HostFileSystemMountInfo
		for _, ref := range h.Datastore {
			ds := simulator.Map.Get(ref).(*simulator.Datastore)
			mounts = append(mounts, types.HostFileSystemMountInfo{
				MountInfo: types.HostMountInfo{Path: ds.Info.GetDatastoreInfo().Url, AccessMode: "readWrite"},
				Volume:    &types.HostFileSystemVolume{Type: ds.Summary.Type, Name: ds.Name, Capacity: ds.Summary.Capacity}})
		}
		ss.FileSystemVolumeInfo.MountInfo = mounts
		h.Config.FileSystemVolume = &types.HostFileSystemVolumeInfo{MountInfo: mounts}
		ns := simulator.Map.Get(*h.ConfigManager.NetworkSystem).(*simulator.HostNetworkSystem)
		ns.NetworkInfo = h.Config.Network
		simulator.Map.Put(&networkSystem{*ns})
		simulator.Map.Put(&storageSystem{*ss, login})
		simulator.Map.Put(&datastoreSystem{*simulator.Map.Get(*h.ConfigManager.DatastoreSystem).(*simulator.HostDatastoreSystem)})
		svc := &serviceSystem{}
		svc.Self = types.ManagedObjectReference{Type: "HostServiceSystem", Value: "serviceSystem-" + h.Self.Value}
		svc.ServiceInfo.Service = []types.HostService{{Key: "TSM-SSH", Label: "SSH", Policy: "off"}}
		modules := &kernelModuleSystem{}
		modules.Self = types.ManagedObjectReference{Type: "HostKernelModuleSystem", Value: "kernelModuleSystem-" + h.Self.Value}
		autoStart := &autoStartManager{}
		autoStart.Self = types.ManagedObjectReference{Type: "HostAutoStartManager", Value: "autoStartManager-" + h.Self.Value}
		autoStart.Config.Defaults = &types.AutoStartDefaults{Enabled: types.NewBool(false), WaitForHeartbeat: types.NewBool(false)}
		h.ConfigManager.ServiceSystem, h.ConfigManager.KernelModuleSystem = &svc.Self, &modules.Self
		h.ConfigManager.AutoStartManager = &autoStart.Self
		simulator.Map.Put(svc)
		simulator.Map.Put(modules)
		simulator.Map.Put(autoStart)
	}

	extensionList := &extensionManager{}
	extensionList.Self = *sc.ExtensionManager
	for key, version := range extensions {
		extensionList.ExtensionList = append(extensionList.ExtensionList, types.Extension{Key: key, Version: version,
			Description: &types.Description{Label: key, Summary: key}, LastHeartbeatTime: time.Now()})
	}
	simulator.Map.Put(extensionList)

	for _, e := range simulator.Map.All("Datastore") {
		ds := e.(*simulator.Datastore)
		ds.Summary.MultipleHostAccess = types.NewBool(len(ds.Host) > 1) // vCenter always sets it
	}
	for _, e := range simulator.Map.All("VirtualMachine") {
		vm := e.(*simulator.VirtualMachine)
		diskIDs{}.UpdateObject(&vm.VirtualMachine, nil)
		if vm.Name == "DC0_C0_RP0_VM1" {
			// a storage VM's template has a management and two data NICs
			for _, d := range vm.Config.Hardware.Device {
				if nic, ok := d.(types.BaseVirtualEthernetCard); ok {
					for i := int32(1); i <= 2; i++ {
						c := *nic.GetVirtualEthernetCard()
						info, unit := *c.DeviceInfo.GetDescription(), *c.UnitNumber+i
						c.Key, c.UnitNumber, c.DeviceInfo, c.MacAddress = c.Key+i, &unit, &info, ""
						vm.Config.Hardware.Device = append(vm.Config.Hardware.Device, &types.VirtualE1000{VirtualEthernetCard: c})
					}
					break
				}
			}
			vm.MarkAsTemplate(&types.MarkAsTemplate{This: vm.Self})
			simulator.Map.Put(&template{*vm})
		}
		if setting, ok := vms[vm.Name]; ok {
			ipAnnotation := append(strings.SplitN(setting, ",", 2), "")
			vm.Guest.IpAddress, vm.Summary.Guest.IpAddress, vm.Guest.Net[0].IpAddress = ipAnnotation[0], ipAnnotation[0], ipAnnotation[:1]
			vm.Config.Annotation, vm.Summary.Config.Annotation = ipAnnotation[1], ipAnnotation[1]
			vm.Runtime.PowerState, vm.Summary.Runtime.PowerState = types.VirtualMachinePowerStatePoweredOn, types.VirtualMachinePowerStatePoweredOn
		}
	}
	simulator.Map.AddHandler(diskIDs{})

	model.Service.Listen = &url.URL{Host: "127.0.0.1:" + port}
	s := model.Service.NewServer()
	defer s.Close()
	serve := s.Config.Handler
	s.Config.Handler = http.HandlerFunc(func(w http.ResponseWriter, r *http.Request) {
		b := &buffered{ResponseWriter: w}
		serve.ServeHTTP(b, r)
		w.Write(morType.ReplaceAll(b.buf.Bytes(), []byte("$2 $1")))
	})
	u := *s.URL
	u.User = nil
	fmt.Println(u.String())
	stop := make(chan os.Signal, 1)
	signal.Notify(stop, os.Interrupt, syscall.SIGTERM)
	go func() {
		ioutil.ReadAll(os.Stdin)
		stop <- os.Interrupt
	}()
	<-stop
}
