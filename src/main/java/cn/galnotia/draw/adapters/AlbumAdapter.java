/*
 * Shows a list of image folders, one row per folder with its name and, when the folder has a data
 * list, its item count between two decoded text fragments. Tapping a row posts a FolderSelectEvent
 * for that folder on the default EventBus. The list comes in through setFolders and is read by
 * position on each bind. Until a list is set the adapter reports zero rows.
 */
package cn.galnotia.draw.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.event.FolderSelectEvent;
import cn.galnotia.draw.R;
import cn.galnotia.draw.model.ImageFolder;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.ViewHolder> {

    private List<ImageFolder> folders = null;

    public void attach(Context context) {

    }

    @Override
    public AlbumAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_albumfolder, parent, false);
        return new ViewHolder(root);
    }

    @Override
    public void onBindViewHolder(AlbumAdapter.ViewHolder holder, int position) {
        final ImageFolder folder = folders.get(position);
        List<?> datas = folder.getDatas();
        String shownText = folder.getName();
        if (datas != null) {
            // The count is datas.size(). A folder whose data list is null shows its name alone.
            shownText = shownText + StringDecoder.decode("RQ==") + datas.size() + StringDecoder.decode("RA==");
        }
        holder.nameView.setText(shownText);
        // A new listener is set on every bind, so a recycled row posts the folder it shows now and
        // not the one it showed before.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new FolderSelectEvent(folder));
            }
        });
    }

    /**
     * Only the reference is stored and no notify call is made, so rows refresh only when a notify
     * method is called.
     */
    public void setFolders(List<ImageFolder> folders) {
        this.folders = folders;
    }

    @Override
    public int getItemCount() {
        return (folders == null) ? 0 : folders.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        final View rootView;

        public ViewHolder(View root) {
            super(root);
            nameView = root.findViewById(R.id.textview);
            rootView = root;
        }
    }


}
