/*
 * Shows a download-transfer screen with two lists: in-progress tasks supplied by a DownloadService
 * binder, and finished tasks read page by page from the local database. connectedDownloadService
 * stores the binder and registers a listener. The service then pushes changes through
 * updateDownloading, which builds the in-progress adapter when needed, and updateDownloaded, which
 * reloads the first page of finished tasks. Selection is kept on the DownloadTask objects
 * themselves, and selectItem counts it across both lists to enable the delete button. The buttons
 * pause or resume all tasks, delete the selected tasks, or clear either list.
 */
package com.brasavia.clouddisk.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brasavia.ActivityTaskManager;
import com.brasavia.MyApplication;
import com.brasavia.adapter.FileDownloadedAdapter;
import com.brasavia.adapter.FileDownloadingAdapter;
import com.brasavia.clouddisk.R;
import com.brasavia.clouddisk.activity.MainActivity;
import com.brasavia.clouddisk.service.DownloadService;
import com.brasavia.db.DBService;
import com.brasavia.entity.DownloadTask;
import com.brasavia.okhttp.MyLog;
import com.brasavia.utils.DialogUtils;
import com.brasavia.utils.NetworkUtils;
import com.brasavia.utils.SharedPreferencesUtils;
import com.havik.base.BaseFragment;
import com.ybao.pullrefreshview.layout.BaseFooterView;

import java.io.File;
import java.util.ArrayList;

public class TransDownloadFragment extends BaseFragment implements View.OnClickListener, BaseFooterView.OnLoadListener {
	private LinearLayout llDownloading;
	private LinearLayout llDownloaded;
	private TextView tvDownloadingNum;
	private TextView tvDownloadedNum;
	private TextView tvAllPause;
	private TextView tvDelete;
	private TextView tvAllClear1;
	private TextView tvAllClear2;
	private RecyclerView rvDownloading;
	private RecyclerView rvDownloaded;
	private TextView tvTip;
	private TextView tvTip2;
	private FileDownloadingAdapter fileDownloadingAdapter;
	private FileDownloadedAdapter fileDownloadedAdapter;
	/**
	 * Stays null until the first updateDownloading call, which sets it to the list passed by the
	 * service; the adapter and the count label both read this list.
	 */
	private ArrayList<DownloadTask> downloadingTasks;
	private ArrayList<DownloadTask> downloadedTasks;
	private BaseFooterView footerView;

	/**
	 * Index of the finished-task page passed with size to getDownloadedTask; page 0 replaces the
	 * list and higher pages append, so the first onLoad calls getDownloadedTask(1, 15).
	 */
	int page = 0;
	int size = 15;

	/**
	 * Null until connectedDownloadService runs; every other use checks for null first.
	 */
	DownloadService.DownloadBinder downloadBinder = null;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_transmission_download, container, false);
		initView(view);
		// Dropping the adapter means the next updateDownloading builds a new one bound to this new
		// RecyclerView, through its branch for an existing list without an adapter.
		fileDownloadingAdapter = null;
		Log.e("TransDownloadFragment", "onCreateView");
		// If the service connected before this view existed, asking it to push data again fills
		// the new views.
		if (downloadBinder!=null){
			Log.e("TransDownloadFragment", "连接数据");
			downloadBinder.startConnectData();
		}

		return view;
	}

	private void initView(View view) {
		llDownloading = view.findViewById(R.id.llDownloading);
		tvDownloadingNum = view.findViewById(R.id.tvDownloadingNum);
		tvAllPause = view.findViewById(R.id.tvAllPause);
		tvTip = view.findViewById(R.id.tvTip);
		rvDownloading = view.findViewById(R.id.rvDownloading);

		llDownloaded = view.findViewById(R.id.llDownloaded);
		tvDownloadedNum = view.findViewById(R.id.tvDownloadedNum);
		tvTip2 = view.findViewById(R.id.tvTip2);
		rvDownloaded = view.findViewById(R.id.rvDownloaded);
		footerView = view.findViewById(R.id.footer);
		footerView.setOnLoadListener(this);
		footerView.stopLoad();
		tvDelete = view.findViewById(R.id.tvDelete);
		tvAllClear1 = view.findViewById(R.id.tvAllClear1);
		tvAllClear2 = view.findViewById(R.id.tvAllClear2);

		tvAllPause.setOnClickListener(this);
		tvDelete.setOnClickListener(this);
		tvAllClear1.setOnClickListener(this);
		tvAllClear2.setOnClickListener(this);

		// Only the finished-task adapter is built here; the in-progress adapter waits until the
		// service has supplied its list.
		initAdapter2();
	}

	/**
	 * Requires downloadingTasks to be set, since the adapter is built over that list. A start or
	 * pause in a row redraws and notifies the service, and a selection change recounts the delete
	 * button state.
	 */
	private void initAdapter() {
		fileDownloadingAdapter = new FileDownloadingAdapter(getActivity(), downloadingTasks);
		rvDownloading.setLayoutManager(new LinearLayoutManager(getActivity()));
		rvDownloading.setAdapter(fileDownloadingAdapter);
		fileDownloadingAdapter.setOnItemClickListener(new FileDownloadingAdapter.OnItemClickListener() {
			@Override
			public void onStartedOrPauseed() {
				refreshData();
			}

			@Override
			public void onSelect() {
				selectItem();
			}
		});
		if (downloadBinder!=null){
			downloadBinder.startConnectData();
		}
	}

	/**
	 * Redraws the rows, then asks the service to act on the task statuses set by the caller; with
	 * no binder it does nothing at all.
	 */
	private void refreshData() {
		if (downloadBinder!=null){
			fileDownloadingAdapter.notifyDataSetChanged();
			downloadBinder.startOrPause();
		}
	}

	private void initAdapter2() {
		// A fresh empty list on each view creation, so finished tasks only appear after
		// updateDownloaded or onLoad fills it.
		downloadedTasks = new ArrayList<>();
		fileDownloadedAdapter = new FileDownloadedAdapter(downloadedTasks);
		rvDownloaded.setLayoutManager(new LinearLayoutManager(getActivity()));
		rvDownloaded.setAdapter(fileDownloadedAdapter);
		fileDownloadedAdapter.setOnItemClickListener(new FileDownloadedAdapter.OnItemClickListener() {
			@Override
			public void onSelect() {
				selectItem();
			}
		});
		if (downloadBinder!=null){
			downloadBinder.startConnectData();
		}
	}

	public void connectedDownloadService(DownloadService.DownloadBinder downloadBinder){
		Log.e("TransDownloadFragment", "下载服务连接完成");
		this.downloadBinder = downloadBinder;
		downloadBinder.setOnDownloadListener(new DownloadService.OnDownloadListener() {
			@Override
			public void updateDownloading(ArrayList<DownloadTask> downloadTaskList) {
				MyLog.show("TransDownloadFragment","更新正在进行中任务-0");
				// The first branch reads downloadingTasks rather than downloadTaskList, so the
				// count shown comes from the list adopted earlier. Before the view exists,
				// rvDownloading is null, the list stays null, and a later call can still adopt the
				// service's list.
				if (downloadingTasks != null && fileDownloadingAdapter != null) {
					fileDownloadingAdapter.notifyDataSetChanged();
					tvDownloadingNum.setText("(" + downloadingTasks.size() + ")");
					MyLog.show("TransDownloadFragment","更新任务数据-0");
				} else if (downloadingTasks == null && rvDownloading != null){
					downloadingTasks = downloadTaskList;
					initAdapter();
					MyLog.show("TransDownloadFragment","初始化数据源、适配器-0");
				}else if (downloadingTasks!=null&&fileDownloadingAdapter==null){
					initAdapter();
					MyLog.show("TransDownloadFragment","初始化适配器-0");
				}
				if (downloadingTasks != null && tvAllPause != null) {
					if (downloadingTasks.size() > 0) {
						tvAllPause.setVisibility(View.VISIBLE);
					} else {
						tvAllPause.setVisibility(View.GONE);
					}
					// Recounts the selection because the task list may have changed since the last
					// count.
					selectItem();
				}
				if (downloadingTasks != null && tvTip != null) {
					if (downloadingTasks.size()>0) {
						tvTip.setVisibility(View.GONE);
					} else {
						tvTip.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void updateDownloaded() {
				MyLog.show("TransDownloadFragment","更新已完成任务-1");
				if (downloadedTasks != null && rvDownloaded != null) {
					// Resetting to page 0 makes refreshFinishData replace the list with the first
					// page. The label shows the database total rather than the list size: with 40
					// finished tasks it reads (40) while 15 rows are listed.
					page = 0;
					DBService dbService = new DBService(MyApplication.getInstance());
					int count = dbService.getDownloadedTaskCount();
					tvDownloadedNum.setText("(" + count + ")");
					refreshFinishData();
					MyLog.show("TransDownloadFragment","初始化数据源、适配器-1");
				}
				// Reads the list size after the reload above, so the empty tip reflects the page
				// just fetched.
				if (downloadedTasks != null && tvTip2 != null) {
					if (downloadedTasks.size()>0) {
						tvTip2.setVisibility(View.GONE);
					} else {
						tvTip2.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		downloadBinder.startConnectData();
	}

	@Override
	public void onLoad(BaseFooterView footerView) {
		page++;
		refreshFinishData();
	}

	/**
	 * Only the page just fetched is added, and page 0 clears the list first. The footer is stopped
	 * on both branches so its loading state ends even when the views or list are not ready.
	 */
	private void refreshFinishData() {
		if (downloadedTasks != null && fileDownloadedAdapter != null && rvDownloaded != null) {
			DBService dbService = new DBService(MyApplication.getInstance());
			ArrayList<DownloadTask> downloadTasks = dbService.getDownloadedTask(page, size);
			if (page == 0) {
				downloadedTasks.clear();
			}
			downloadedTasks.addAll(downloadTasks);
			fileDownloadedAdapter.notifyDataSetChanged();
			if (footerView != null) {
				footerView.stopLoad();
			}
		} else {
			if (footerView != null) {
				footerView.stopLoad();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tvDelete:
				DialogUtils.showDeleteDialog(getActivity(),
						new DialogUtils.DeleteListener() {
							@Override
							public void onSure(boolean deleteFile) {
								// Selected in-progress tasks are only marked as deleted here;
								// deleteTask on the service acts on those marks after the selected
								// finished tasks are removed locally.
								for (DownloadTask task : downloadingTasks) {
									if (task.isSelect()) {
										task.setDelete(true);
									}
								}
								deleteDownloadedTask(deleteFile);
								if (downloadBinder!=null)
									downloadBinder.deleteTask(deleteFile);
							}
						});
				break;
			case R.id.tvAllPause:
				// network type 5 with the Wi-Fi-only setting on: point the user to the settings tab
				if (NetworkUtils.getNetworkType(MyApplication.getInstance()) == 5
						&& SharedPreferencesUtils.isEnableWifi()) {
					DialogUtils.showDialog(getActivity(), getString(R.string.wifi_tip),
							"去“更多”设置", "知道了", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									DialogUtils.closeCommonDialog();
									MainActivity mainActivity = (MainActivity) ActivityTaskManager.getInstance().getActivity("MainActivity").get(0);
									mainActivity.onTableSelected(3);
									ActivityTaskManager.getInstance().closeAllActivityExceptOne("MainActivity");
								}
							}, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									DialogUtils.closeCommonDialog();
								}
							});
					return;
				}
				if (NetworkUtils.getNetworkType(
						MyApplication.getInstance()) == -1) {
					DialogUtils.showDialog(getActivity(), "网络未连接不能上传/下载");
					return;
				}
				// The current label text decides the direction: every in-progress task gets the
				// same status, refreshData passes the change to the service, and the label flips
				// to the opposite action.
				if (tvAllPause.getText().toString().equals("全部暂停")) {
					for (DownloadTask task : downloadingTasks) {
						task.setStatus("2");
					}
					refreshData();
					tvAllPause.setText("全部开始");
				} else {
					for (DownloadTask task : downloadingTasks) {
						task.setStatus("0");
					}
					refreshData();
					tvAllPause.setText("全部暂停");
				}
				break;
			case R.id.tvAllClear1:
				DialogUtils.showDeleteDialog(getActivity(), "确定删除全部任务？", new DialogUtils.DeleteListener() {
					@Override
					public void onSure(boolean deleteFile) {
						MyLog.show("deleteBackupedTask", "删除所有待下载任务");
						if (downloadBinder!=null)
							downloadBinder.deleteAllTask(deleteFile);
					}
				});
				break;
			case R.id.tvAllClear2:
				DialogUtils.showDeleteDialog(getActivity(), "确定删除全部任务？", new DialogUtils.DeleteListener() {
					@Override
					public void onSure(boolean deleteFile) {
						MyLog.show("deleteBackupedTask", "删除所有已下载记录");
						// Every finished task is read, not only the pages loaded into the list.
						ArrayList<DownloadTask> tasks = new DBService(MyApplication.getInstance()).getDownloadTask(true);
						for (DownloadTask task : tasks) {
							if (deleteFile) {
								// Files are located as download path, slash, name, dot, extension,
								// the same form used in deleteDownloadedTask.
								File file = new File(task.getDownloadPath() + "/" + task.getFileName() + "." + task.getFileExt());
								if (file.exists()) {
									file.delete();
								}
							}
						}
						DBService dbService = new DBService(MyApplication.getInstance());
						// The in-memory list is cleared only if the database reports success;
						// startConnectData then asks the service to push fresh counts and lists.
						if (dbService.deleteAllDownloadTask()) {
							downloadedTasks.clear();
						}
						if (downloadBinder!=null)
							downloadBinder.startConnectData();
					}
				});
				break;
		}
	}

	/**
	 * Removes each selected finished task whose database row is deleted, and with deleteFile also
	 * removes its file, even if the row deletion failed.
	 */
	public void deleteDownloadedTask(boolean deleteFile) {
		MyLog.show("deleteDownloadedTask","删除已下载任务操作");
		for (int i = 0; i < downloadedTasks.size(); i++) {
			DownloadTask task = downloadedTasks.get(i);
			if (task.isSelect()) {
				DBService dbService = new DBService(MyApplication.getInstance());
				if (dbService.deleteDownloadTask(task.getId())) {
					downloadedTasks.remove(task);
					// Stepping back after a removal revisits the slot the next element shifted
					// into: with selected tasks at 2 and 3, removing 2 moves the old 3 to index 2,
					// and i-- then the loop's i++ checks index 2 again.
					i--;
				}
				if (deleteFile) {
					File file = new File(task.getDownloadPath() + "/" + task.getFileName() + "." + task.getFileExt());
					if (file.exists()) {
						file.delete();
					}
				}
			}
		}
	}

	/**
	 * Enables delete when at least one task in either list is selected; it returns early until the
	 * button and both lists exist, so the button keeps its previous state.
	 */
	private void selectItem() {
		if (tvDelete == null || downloadingTasks == null || downloadedTasks == null)
			return;
		int selectCount = 0;
		for (DownloadTask task : downloadingTasks) {
			if (task.isSelect()) {
				selectCount++;
			}
		}
		for (DownloadTask task : downloadedTasks) {
			if (task.isSelect()) {
				selectCount++;
			}
		}
		if (selectCount > 0) {
			tvDelete.setEnabled(true);
		} else {
			tvDelete.setEnabled(false);
		}
	}
}
